/*
 * Drives the content screens end to end under Robolectric, starting the tour service and main
 * activity through Host. A tour's utility button opens a ContentActivity whose WebView holds the
 * tour's info HTML, and a tapped image link there opens the gallery. The Info tab loads its
 * bundled page, while page titles come from a downloaded bundle when one exists. The settings
 * button either runs a content update behind a progress dialog or, with debug on, offers a menu
 * whose Send logs item shares the log files.
 */
package uk.co.lanbetro.gpstour.ui.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import uk.co.lanbetro.gpstour.Host;
import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.model.BundleManager;
import uk.co.lanbetro.gpstour.ui.MainActivity;
import uk.co.lanbetro.gpstour.ui.gallery.GalleryActivity;

@RunWith(RobolectricTestRunner.class)
public class ContentScreenTest {

    @Test
    public void tourInfoShowsItsContentUnderItsTitleAndImageLinksOpenTheGallery() {
        Host.startService();
        MainActivity main = Host.startMainActivity().get();
        // Switches to the tours tab and waits, then lays out the list so its first row exists, and
        // taps that row's utility button.
        main.setBottomBarNavigationItem(R.id.bottombar_tours);
        Host.idle(500);
        Host.laidOut(main.findViewById(R.id.toursRecyclerView)).getChildAt(0).findViewById(R.id.btn_utility).performClick();

        // The activity is built from the intent the tap started, so it receives the same extras.
        ContentActivity activity = Robolectric.buildActivity(ContentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Host.idle(500);
        assertEquals("City Walls Walk", activity.getSupportActionBar().getTitle());
        WebView webView = activity.findViewById(R.id.webView);
        // getLastLoadDataWithBaseURL returns the HTML handed to the WebView, which must hold both
        // the description paragraph and the trail-distance paragraph.
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<p>A short walk along the city walls"));
        assertTrue(html.contains("<p class='trail-distance'>1.2 km</p>"));

        // The WebView client catches a tapped png link and passes only its file name,
        // walls_bar.png, to the gallery intent, as a one-item list under the "gallery" extra.
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, link("file:///x/walls_bar.png"));
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(Collections.singletonList("walls_bar.png"), gallery.getStringArrayListExtra("gallery"));
    }

    @Test
    public void infoTabShowsTheInfoPageAndPageBundlesComeFromDownloadsBeforeAssets() {
        Host.startService();
        MainActivity main = Host.startMainActivity().get();
        // The first fragment of a freshly started main activity is the Info ContentFragment, and
        // it loads the bundled info/index.html by URL rather than as data.
        ContentFragment info = (ContentFragment) main.getSupportFragmentManager().getFragments().get(0);
        assertEquals("Info", ((TextView) info.getView().findViewById(R.id.title)).getText().toString());
        assertEquals("file:///android_asset/info/index.html", shadowOf((WebView) info.getView().findViewById(R.id.webView)).getLastLoadedUrl());

        // Before any download, createBundle reads the title About from the bundled page. After
        // BundleManager writes a content.json named Guides into the downloaded page-about bundle,
        // the same call returns Guides, so the download is read first.
        assertEquals("About", ContentFragment.Companion.createBundle(main, "page-about").getString(ContentFragment.ARG_TITLE));
        new BundleManager().write(main, "page-about", "content.json",
                "{\"name\": \"Guides\", \"content\": [{\"id\": \"g\", \"type\": \"string\", \"html\": \"Ask us\"}]}");
        assertEquals("Guides", ContentFragment.Companion.createBundle(main, "page-about").getString(ContentFragment.ARG_TITLE));
    }

    @Test
    public void settingsWithDebugOffUpdatesTheContent() throws InterruptedException {
        // With debug off, the settings button starts an update at once, shown as a progress
        // dialog.
        Host.startService().getAppConfiguration().debug = false;
        MainActivity main = Host.startMainActivity().get();
        settingsButton(main).performClick();

        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(shadowOf(progress.getWindow().getDecorView()).innerText().contains("Updating content..."));
        // the update then ends, and closes the progress
        for (int i = 0; i < 200 && progress.isShowing(); i++) {
            Thread.sleep(25);
            Host.idle(25);
        }
        assertFalse(progress.isShowing());
    }

    @Test
    public void settingsWithDebugOnOffersUpdateAndSendLogsWhichSharesTheLogFiles() {
        Host.startService();
        MainActivity main = Host.startMainActivity().get();
        // past 100 KB the log rolls over into a zipped file
        Logger log = LoggerFactory.getLogger(ContentScreenTest.class);
        // 2000 messages of over 90 characters each are more than 180 KB of text, well past the 100
        // KB roll-over, so both the live file and one zipped archive exist.
        for (int i = 0; i < 2000; i++) {
            log.info("A line of diagnostics, long enough that some two thousand of them fill the log past its size");
        }
        settingsButton(main).performClick();

        // With debug on, the settings button shows a list dialog instead, and its three items are
        // read from the adapter in order.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(Arrays.asList("Update content", "Send logs", "Cancel"), Arrays.asList(
                items.getAdapter().getItem(0), items.getAdapter().getItem(1), items.getAdapter().getItem(2)));
        // Position 1 is the Send logs item.
        items.performItemClick(null, 1, 1);

        // The started intent wraps the send intent under EXTRA_INTENT. Its streams are content
        // URIs under the app's provider, compared as a set so their order does not matter.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> logs = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Set.of(Uri.parse("content://uk.co.lanbetro.gpstour.provider/logs/gpstour.log"),
                Uri.parse("content://uk.co.lanbetro.gpstour.provider/logs/gpstour.1.log.zip")), new HashSet<>(logs));
    }

    /**
     * The settings button lives in the view of the first fragment, the Info tab.
     */
    private static android.view.View settingsButton(MainActivity main) {
        return main.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.settingsButton);
    }

    /**
     * A minimal WebResourceRequest to feed shouldOverrideUrlLoading: a GET for the main frame,
     * made by a user gesture, not a redirect, with no headers.
     */
    private static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
