/*
 * Checks how localised strings are resolved. A downloaded strings file in the files directory
 * overrides bundled text in the tab titles and in views tagged for translation. Providers added
 * later take precedence, but blank values and values equal to their key fall back to earlier
 * providers. The file provider parses quoted key-value pairs that end in semicolons and skips
 * anything else.
 */
package uk.co.lanbetro.gpstour.localisation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.view.Menu;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import uk.co.lanbetro.gpstour.Host;
import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LocaliserTest {

    @Test
    public void downloadedStringsWinOverBundledOnesAndTranslateTaggedViews() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Written before the service and activity start, so the file is present when strings are
        // first loaded.
        Files.write(new File(app.getFilesDir(), "app_en.strings").toPath(),
                "\"App.Info\" = \"About\";\n\"App.Settings\" = \"Options\";".getBytes());
        Host.startService();
        MainActivity main = Host.startMainActivity().get();

        Menu menu = ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu();
        assertEquals("Tours", menu.getItem(0).getTitle().toString());
        // Menu index 3 is the info tab, after Tours, Playlist and Map. Tours keeps its bundled
        // title because the file has no entry for it.
        assertEquals("About", menu.getItem(3).getTitle().toString());
        // the info tab's settings button is tagged "translate", its description "{$App.Settings$}"
        View info = main.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals("Options", info.findViewById(R.id.settingsButton).getContentDescription().toString());
    }

    @Test
    public void laterProvidersWinAndABlankValueOnlyWhenNoProviderHasAnother() {
        Localiser.INSTANCE.setupCurrentLanguageFromSystem(RuntimeEnvironment.getApplication());
        ManualLanguageProvider later = new ManualLanguageProvider();
        later.add("App.OK", "Fine %@");
        later.add("App.No", "");
        later.add("App.Cancel", "App.Cancel");
        later.add("Only.Blank", "");
        Localiser.INSTANCE.addProvider(later);

        // The later provider's "%@" comes back as "%s".
        assertEquals("Fine %s", Localiser.INSTANCE.stringForIdentifier("App.OK"));
        // The later provider's blank value falls back to an earlier provider's "No". A value equal
        // to its own key, as on the next line, falls back the same way.
        assertEquals("No", Localiser.INSTANCE.stringForIdentifier("App.No"));
        assertEquals("Cancel", Localiser.INSTANCE.stringForIdentifier("App.Cancel"));
        // A blank value is returned only when no provider has anything else for that key.
        assertEquals("", Localiser.INSTANCE.stringForIdentifier("Only.Blank"));
        // An unknown key comes back unchanged.
        assertEquals("Not.There", Localiser.INSTANCE.stringForIdentifier("Not.There"));
        assertEquals("GPS Tour", Localiser.INSTANCE.stringForIdentifier("app_name"));
    }

    @Test
    public void fileProviderReadsQuotedPairsEndingInSemicolons() {
        FileLanguageProvider provider = new FileLanguageProvider();
        // The Java literal gives the file two backslashes before n, which the assertion below
        // expects as a line break. The pair missing its semicolon and the pair with an unquoted
        // key are both expected to give null.
        provider.loadFromString("/* heading */\n  \"A.One\"=\"first\";  \n\"A.Two\" = \"two\\\\nlines\";\n"
                + "\"A.Blank\" = \"\";\n\"A.Open\" = \"no semicolon\"\nA.Bare = \"unquoted\";");

        assertEquals("first", provider.stringForIdentifier("A.One"));
        assertEquals("two\nlines", provider.stringForIdentifier("A.Two"));
        assertEquals("", provider.stringForIdentifier("A.Blank"));
        assertNull(provider.stringForIdentifier("A.Open"));
        assertNull(provider.stringForIdentifier("A.Bare"));
    }
}
