/*
 * Opens a GalleryActivity on the image gallery of tour 0's first waypoint, starting at index 1. It
 * checks that the ViewPager shows that page, that a downloaded image is used in place of the
 * bundled one with the same name, and that the pager's accessibility text is two lines joined by a
 * newline.
 */
package uk.co.lanbetro.gpstour.ui.gallery;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.file.Files;

import uk.co.lanbetro.gpstour.Host;
import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.service.ToursService;
import uk.co.lanbetro.gpstour.webservice.ResourceManager;

@RunWith(RobolectricTestRunner.class)
public class GalleryScreenTest {

    @Test
    public void showsTheGalleryFromTheStartIndexPreferringDownloadsWithCaptionsForAccessibility() throws Exception {
        ToursService service = Host.startService();
        // a downloaded walls_bar_inside.png (32 x 32) replaces the bundled one (64 x 48)
        try (InputStream pin = service.getAssets().open("images/mdpi/pin1.png")) {
            // Copies the pin asset into the download store under the gallery image's name, so only
            // that id has a local file.
            Files.copy(pin, new ResourceManager(service).localFile(service, "walls_bar_inside.png").toPath());
        }
        Intent intent = new Intent(service, GalleryActivity.class)
                .putExtras(GalleryFragment.Companion.createBundle(service.getTour(0).getWaypoints()[0].imageGallery(), 1));
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        Host.idle(500);

        ViewPager gallery = activity.findViewById(R.id.gallery);
        // The pager holds both pages as children, so each one is checked.
        assertEquals(2, gallery.getChildCount());
        assertEquals(1, gallery.getCurrentItem());
        for (int i = 0; i < gallery.getChildCount(); i++) {
            View page = gallery.getChildAt(i);
            // The shown page is the one whose left edge equals the pager's scroll offset. It must
            // be the 32 px download, and the other page the 64 px bundled image.
            boolean shown = page.getLeft() == gallery.getScrollX();
            assertEquals(shown ? 32 : 64, ((BitmapDrawable) ((ImageView) page).getDrawable()).getBitmap().getWidth());
        }
        // Fills a fresh node from the pager to read the text it offers to accessibility services.
        AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
        gallery.onInitializeAccessibilityNodeInfo(info);
        assertEquals("Micklegate Bar\nInside the bar", info.getText().toString());
    }
}
