/*
 * Robolectric tests of WebService. The first test parses X-Last-Modified headers; the second
 * downloads translations from a ToursApiServer whose data folder the test writes. await turns each
 * callback call into a blocking one, so the calls run in order. A download before authorize gives
 * null, authorize reports true, and a download after it gives the parsed items. A body that is not
 * JSON then gives null.
 */
package uk.co.lanbetro.gpstour.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.github.kittinunf.fuel.core.Headers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import toursapi.ToursApiServer;
import uk.co.lanbetro.gpstour.localisation.TranslationLanguage;
import uk.co.lanbetro.gpstour.model.ContentItem;
import uk.co.lanbetro.gpstour.model.ContentMediaItem;
import uk.co.lanbetro.gpstour.model.ContentType;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    /**
     * Covers each item type plus an unknown type, an item with no type and an item with no media
     * list. Per the assertions, string maps to TEXT, both text and other map to HTML, and a
     * missing type maps to TEXT. The top-level title is a plain string.
     */
    private static final String TRANSLATIONS = "{\"data\": {\"title\": \"Plain text\", \"items\": ["
            + "{\"id\": \"s\", \"type\": \"string\", \"html\": \"A string\", \"media\": []},"
            + "{\"id\": \"t\", \"type\": \"text\", \"media\": []},"
            + "{\"id\": \"h\", \"type\": \"html\", \"media\": []},"
            + "{\"id\": \"a\", \"type\": \"audio\", \"media\": []},"
            + "{\"id\": \"i\", \"type\": \"image\", \"media\": [{\"mediaId\": \"i.png\", \"caption\": \"Cap\", \"altText\": \"Alt\"}]},"
            + "{\"id\": \"g\", \"type\": \"image-gallery\", \"media\": []},"
            + "{\"id\": \"v\", \"type\": \"video\", \"media\": []},"
            + "{\"id\": \"o\", \"type\": \"other\", \"media\": []},"
            + "{\"id\": \"w\", \"description\": \"A waypoint\"},"
            + "{\"id\": \"n\", \"type\": \"string\", \"html\": \"No media\"}]}}";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void readsTheLastModifiedDateInEitherFormat() {
        // No server is contacted here; only header parsing is exercised.
        WebService webService = new WebService("key", "http://127.0.0.1:1/api");
        Date date = new Date(1709634030000L);
        // The GMT form and the form with a +0100 offset name the same instant, so both equal one
        // Date. A day-month-year text and a missing header both give null.
        assertEquals(date, webService.lastModifiedFromHeaders$gpstour(new Headers().set("X-Last-Modified", "Tue, 05 Mar 2024 10:20:30 GMT")));
        assertEquals(date, webService.lastModifiedFromHeaders$gpstour(new Headers().set("X-Last-Modified", "2024-03-05T11:20:30+0100")));
        assertNull(webService.lastModifiedFromHeaders$gpstour(new Headers().set("X-Last-Modified", "5 March 2024")));
        assertNull(webService.lastModifiedFromHeaders$gpstour(new Headers()));
    }

    @Test
    public void readsEachTranslationItemTypeAndPlainStringsOnceAuthorizedAndNoneFromABodyThatIsNotJson() throws Exception {
        File data = mFolder.newFolder("data");
        Files.writeString(new File(data, "bundles.json").toPath(), "{}");
        new File(data, "translations").mkdir();
        Files.writeString(new File(data, "translations/en.json").toPath(), TRANSLATIONS);
        ToursApiServer server = ToursApiServer.start(data, 0, "key");
        try {
            WebService webService = new WebService("key", server.baseUrl());
            TranslationLanguage en = new TranslationLanguage("en");
            // Refused before authorize: the callback receives null.
            assertNull(await(completion -> webService.downloadTranslations(en, completion)));
            assertTrue(await(webService::authorize));
            TranslationsResponse translations = await(completion -> webService.downloadTranslations(en, completion));

            List<ContentItem> items = translations.values("items");
            assertEquals(List.of(ContentType.TEXT, ContentType.HTML, ContentType.HTML, ContentType.AUDIO, ContentType.IMAGE,
                    ContentType.IMAGE_GALLERY, ContentType.VIDEO, ContentType.HTML, ContentType.TEXT, ContentType.TEXT),
                    items.stream().map(ContentItem::getType).collect(Collectors.toList()));
            assertEquals("A string", items.get(0).getHtml());
            assertEquals(new ContentMediaItem("i.png", "Cap", "Alt"), items.get(4).getMedia().get(0));
            assertEquals("A waypoint", items.get(8).getDescription());
            assertEquals("No media", items.get(9).getHtml());
            // a plain string is one text item, whether asked for by key or by {$key$}
            assertEquals(List.of(new ContentItem("", "", ContentType.TEXT, "Plain text", null, null)), translations.values("{$title$}"));

            // a body that is not JSON is no translations
            Files.writeString(new File(data, "translations/fr.json").toPath(), "<html>Down for maintenance</html>");
            // Overwrites nothing used earlier; the new language file only serves the non-JSON
            // case.
            assertNull(await(completion -> webService.downloadTranslations(new TranslationLanguage("fr"), completion)));
        } finally {
            server.stop();
        }
    }

    // WebService calls back on Fuel's threads
    private static <T> T await(Consumer<Function1<T, Unit>> call) throws InterruptedException {
        // Values are wrapped in Optional because LinkedBlockingQueue refuses null. If no callback
        // arrives within 10 s, poll returns null and orElse throws NullPointerException instead of
        // hanging the test.
        BlockingQueue<Optional<T>> result = new LinkedBlockingQueue<>();
        call.accept(value -> {
            result.add(Optional.ofNullable(value));
            return Unit.INSTANCE;
        });
        return result.poll(10, TimeUnit.SECONDS).orElse(null);
    }
}
