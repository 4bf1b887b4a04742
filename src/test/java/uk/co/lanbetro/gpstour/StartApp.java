/*
 * Starts the app under Robolectric with native graphics on a 360 by 640 dp xhdpi screen and saves
 * a PNG of each step. It starts the service through Host so the activity's bind resolves, then
 * launches with a launcher intent. It moves through the info, tours, playlist and map tabs. After
 * each step it idles the main looper so fragments and lists settle before the decor view is drawn
 * to a file.
 */
package uk.co.lanbetro.gpstour;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.lanbetro.gpstour.ui.MainActivity;

/**
 * Starts the app as Android would, under Robolectric, and writes a PNG of each tab to target/screens/.
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.startService();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // On a first run the app opens on the info tab, which gives the first screen.
        Host.idle(3000);
        screenshot(activity, "1-info");

        activity.setBottomBarNavigationItem(R.id.bottombar_tours);
        Host.idle(1000);
        screenshot(activity, "2-tours");

        // Choose the first tour as a user would: the app then shows its playlist
        RecyclerView tours = activity.findViewById(R.id.toursRecyclerView);
        // The tours list is laid out by now, so row 0 exists. MainActivityTest checks that a tour
        // click switches to the playlist tab.
        tours.getChildAt(0).performClick();
        Host.idle(1000);
        screenshot(activity, "3-playlist");

        activity.setBottomBarNavigationItem(R.id.bottombar_map);
        // The map tab gets a longer idle than the other tabs before it is drawn.
        Host.idle(3000);
        screenshot(activity, "4-map");
    }

    private static void screenshot(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap is sized to the laid-out decor view, so the decor view must have a non-zero
        // size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory the runner starts in.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + new File(dir, name + ".png").getAbsolutePath());
    }
}
