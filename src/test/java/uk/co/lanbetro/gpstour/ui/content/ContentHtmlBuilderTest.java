/*
 * Checks, under Robolectric, the HTML that ContentHtmlBuilder writes for a single content item.
 * Each case makes one ContentItem with item(), renders it with body(), and compares only the
 * markup between the body tag and the trailing script tag. One test covers media items and where
 * their URLs point: a file in the ResourceManager's download store, or the bundled tourresources
 * asset folder. The other covers text and HTML items, their style class, and how {$...$} keys are
 * translated through the Localiser.
 */
package uk.co.lanbetro.gpstour.ui.content;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import uk.co.lanbetro.gpstour.localisation.Localiser;
import uk.co.lanbetro.gpstour.model.ContentItem;
import uk.co.lanbetro.gpstour.model.ContentMediaItem;
import uk.co.lanbetro.gpstour.model.ContentType;
import uk.co.lanbetro.gpstour.webservice.ResourceManager;

@RunWith(RobolectricTestRunner.class)
public class ContentHtmlBuilderTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void mediaUrlsComeFromDownloadsThenTheBundleAndItemsWithoutMediaGiveNothing() throws Exception {
        // The two createNewFile calls put clip.mp4 and new.png in the download store, so those ids
        // have a local file and walls_bar ids do not.
        ResourceManager resources = new ResourceManager(mContext);
        File clip = resources.localFile(mContext, "clip.mp4");
        clip.createNewFile();
        resources.localFile(mContext, "new.png").createNewFile();

        // The audio id is a full URL, yet the expected src uses only its file name under the
        // bundled tourresources folder, inside an audio-wrapper div.
        assertEquals("<div class='audio-wrapper'><audio controls src='file:///android_asset/tourresources/walls_bar.mp3'></audio></div>",
                body(item(ContentType.AUDIO, null, null, media("http://example.com/media/walls_bar.mp3"))));
        assertEquals("<video controls src='file://" + clip.getAbsolutePath() + "'></video>",
                body(item(ContentType.VIDEO, null, null, media("clip.mp4"))));
        // Each gallery entry links to its id. The single quote in the caption becomes &#39; and
        // the double quotes in the alt text become backslash-escaped &quot;. The new.png entry has
        // no caption or alt, so it gets neither attribute.
        assertEquals("<div class='gallery-slider'><ul>\n"
                        + "<li><a href='walls_bar.png'><img src='file:///android_asset/tourresources/walls_bar.png' capt='Bar&#39;s gate' alt='The \\&quot;gate\\&quot;' /></a></li>\n"
                        + "<li><a href='new.png'><img src='new.png' /></a></li>\n</ul></div>",
                body(item(ContentType.IMAGE_GALLERY, null, null, Arrays.asList(
                        new ContentMediaItem("walls_bar.png", "Bar's gate", "The \"gate\""), new ContentMediaItem("new.png", null, null)))));

        // Audio or video with null or empty media gives no markup, but a gallery with null media
        // still gives its empty slider list. An IMAGE item gives nothing at all here.
        assertEquals("", body(item(ContentType.AUDIO, null, null, null)));
        assertEquals("", body(item(ContentType.VIDEO, null, null, Collections.emptyList())));
        assertEquals("<div class='gallery-slider'><ul>\n</ul></div>", body(item(ContentType.IMAGE_GALLERY, null, null, null)));
        assertEquals("", body(item(ContentType.IMAGE, null, null, media("walls_bar.png"))));
    }

    @Test
    public void textIsEscapedParagraphsAndHtmlIsKeptInItsStyleBothTranslated() {
        // Sets the language from the system so that {$App.OK$} resolves; the expected output shows
        // it as OK.
        Localiser.INSTANCE.setupCurrentLanguageFromSystem(mContext);

        // A TEXT item becomes one paragraph per line, with its style as the class and < escaped as
        // &lt;. A null style gives class=''.
        assertEquals("<p class='big'>A &lt; B</p>\n<p class='big'>OK</p>", body(item(ContentType.TEXT, "A < B\n{$App.OK$}", "big", null)));
        assertEquals("<p class=''>plain</p>", body(item(ContentType.TEXT, "plain", null, null)));
        // HTML is kept unescaped and is wrapped in a div of its style only when a style is set.
        // Null html or a null type gives nothing.
        assertEquals("<div class='note'><p>OK <b>now</b></p></div>", body(item(ContentType.HTML, "<p>{$App.OK$} <b>now</b></p>", "note", null)));
        assertEquals("<p>as is</p>", body(item(ContentType.HTML, "<p>as is</p>", null, null)));
        assertEquals("", body(item(ContentType.HTML, null, "note", null)));
        assertEquals("", body(item(null, "<p>untyped</p>", null, null)));
    }

    /**
     * Fixes the id to "id" and passes null as the second argument. The constructor takes media
     * before style, the reverse of this helper's order.
     */
    private static ContentItem item(ContentType type, String html, String style, List<ContentMediaItem> media) {
        return new ContentItem("id", null, type, html, media, style);
    }

    private static List<ContentMediaItem> media(String mediaId) {
        return Collections.singletonList(new ContentMediaItem(mediaId, null, null));
    }

    /**
     * Uses a fresh builder for one item. The 6 is the length of "<body>", and the cut stops at the
     * first script tag, so the head and scripts are left out and trim drops the surrounding
     * whitespace.
     */
    private String body(ContentItem item) {
        ContentHtmlBuilder builder = new ContentHtmlBuilder(mContext);
        builder.add(item);
        String html = builder.build();
        return html.substring(html.indexOf("<body>") + 6, html.indexOf("<script type='text/javascript'")).trim();
    }
}
