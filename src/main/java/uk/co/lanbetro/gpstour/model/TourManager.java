/*
 * Loads the available tours, tracks which one is selected, and maps between its waypoints, their
 * audio paths and the user's location. updateTours must run first, since it fills the tour array
 * that other lookups walk; saveState and restoreState persist the selection through
 * UserPreferences by tour path. Audio paths come from getPathForWaypoint, which prefers a local
 * file found through ResourceManager and otherwise points into the bundled assets.
 */
package uk.co.lanbetro.gpstour.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.lanbetro.gpstour.webservice.ResourceManager;

public class TourManager {

    private Context mContext;
    /**
     * Null until updateTours runs; until then the count, title and selection lookups throw
     * NullPointerException.
     */
    private Tour[] mTours;
    private Tour mSelectedTour;
    private ResourceManager mResourceManager;

    public TourManager(Context context) {
        mContext = context.getApplicationContext();
        mResourceManager = new ResourceManager(context);
    }

    //region Getters
    public int getTourCount() {
        return mTours.length;
    }

    public Tour getTour(int index) {
        // Only the upper bound is checked, so a negative index still throws
        // ArrayIndexOutOfBoundsException.
        if (index >= mTours.length) {
            return null;
        }
        return mTours[index];
    }
    //endregion

    //region Setters
    public void selectTour(Tour tour) {
        mSelectedTour = tour;
    }

    public void selectTour(int index) {
        // Selection is compared by identity, so reselecting the current tour leaves it untouched;
        // other out-of-range indexes throw.
        if (index != getSelectedTourIndex()) {
            mSelectedTour = mTours[index];
        }
    }

    public void selectTour(String tourFilePath) {
        if (tourFilePath==null) return;
        for (Tour tour : mTours) {
            if (tour.tourPath.equals(tourFilePath)) {
                selectTour(tour);
                break;
            }
        }
    }
    //endregion

    public int getSelectedTourIndex() {
        for (int i = 0; i < getTourCount(); i++) {
            // Compares references, so a Tour not taken from the current array gives -1.
            if (mSelectedTour==mTours[i]) {
                return i;
            }
        }
        return -1;
    }

    public Tour getSelectedTour() {
        return mSelectedTour;
    }

    public String[] getTourTitles() {
        String[] titles = new String[getTourCount()];
        int pos = 0;
        for (Tour tour : mTours) {
            titles[pos++] = tour.getName();
        }
        return titles;
    }

    public String[] getTrackTitles() {
        if (mSelectedTour==null) {
            return new String[0];
        } else {
            int trackCount = mSelectedTour.getWaypoints().length;
            String[] titles = new String[trackCount];
            for (int i=0; i<titles.length; i++) {
                titles[i] = mSelectedTour.getWaypoints()[i].getName();
            }
            return titles;
        }
    }

    public List<String> getTrackTitlesForPaths(List<String>paths) {
        List<String> list = new ArrayList<>();
        if (mSelectedTour==null) {
            return list;
        }
        // Titles follow the order of paths, not of waypoints; a path with no matching waypoint
        // adds nothing, and one matching several waypoints adds each of their names.
        for (String path : paths) {
            for (int i=0; i<mSelectedTour.getWaypoints().length; i++) {
                String audioPath = getPathForWaypoint(i);
                if (path!=null && path.equals(audioPath)) {
                    list.add(mSelectedTour.getWaypoints()[i].getName());
                }
            }
        }
        return list;
    }

    public List<String> getTrackPaths(int fromIndex, boolean singleOnly) {
        List<String> list = new ArrayList<>();
        if (mSelectedTour==null) {
            return list;
        }
        // With singleOnly the loop covers just fromIndex, otherwise fromIndex to the last
        // waypoint; for 5 waypoints, fromIndex 3 gives indexes 3 and 4. Waypoints without audio
        // are skipped, so list positions need not match waypoint indexes.
        for (int i=fromIndex; i<(singleOnly ? fromIndex+1 : mSelectedTour.getWaypoints().length); i++) {
            if (i >= mSelectedTour.getWaypoints().length) {
                continue;
            }
            String audioPath = getPathForWaypoint(i);
            if (audioPath!=null) {
                list.add(audioPath);
            }
        }
        return list;
    }

    public int trackIndexWithPath(String trackPath) {
        if (mSelectedTour==null) {
            return -1;
        }
        for (int i=0; i<mSelectedTour.getWaypoints().length; i++) {
            String audioPath = getPathForWaypoint(i);
            if (audioPath!=null && audioPath.equals(trackPath)) {
                return i;
            }
        }
        return -1;
    }

    private String getPathForWaypoint(int index) {
        // Returns null past the end or when the waypoint has no audio; a negative index throws.
        if (mSelectedTour==null || index >= mSelectedTour.getWaypoints().length) {
            return null;
        }
        String trackPath = mSelectedTour.getWaypoints()[index].audioFilename();
        if (trackPath==null) {
            return null;
        }
        // A local copy wins over the bundled one: for audio "intro.mp3" with no local file the
        // result is "tourresources/intro.mp3", an assets-relative path rather than a file path.
        File localFile = mResourceManager.localFile(mContext, trackPath);
        if (localFile.exists()) {
            return localFile.getAbsolutePath();
        } else {
            // Convert track path to relative path in assets.
            return "tourresources/" + trackPath;
        }
    }

    public int trackIndexNearTo(Location location, int triggerDistance) {
        if (mSelectedTour==null) {
            return -1;
        }
        int index = -1;
        int nearestIndex = -1;
        float distanceToNearest  = Float.MAX_VALUE;
        for (AudioWaypoint audioWaypoint : mSelectedTour.getWaypoints()) {
            index++;
            float distance = audioWaypoint.getLocation().distanceTo(location);
            int individualDistance = audioWaypoint.getTriggerDistance();
            // A waypoint trigger distance of 0 means it uses the caller's triggerDistance instead.
            if (individualDistance==0) {
                individualDistance = triggerDistance;
            }
            // A waypoint counts only inside its own radius, and among those the closest wins: A at
            // 30 with radius 50 beats B at 20 with radius 10, since B is out of range.
            // Location.distanceTo gives metres.
            if (distance <= individualDistance) {
                if (distance < distanceToNearest) {
                    nearestIndex = index;
                    distanceToNearest = distance;
                }
            }
        }

        return nearestIndex;
    }

    public List<LatLng> getCurrentGpxTrack() {
        if (mSelectedTour != null) {
            return mSelectedTour.getTrack();
        }
        return null;
    }

    public List<MapWaypoint> getCurrentGpxWaypoints() {
        if (mSelectedTour != null) {
            return mSelectedTour.getGpxWaypoints();
        }
        return null;
    }

    public List<MapWaypoint> getCurrentJsonWaypoints(AppConfiguration config) {
        if (mSelectedTour != null) {
            return mSelectedTour.getJsonWaypoints(config);
        }
        return null;
    }

    public void saveState(Context context) {
        if (mSelectedTour==null) {
            new UserPreferences(context).clearSelectedTour();
        } else {
            new UserPreferences(context).setSelectedTour(mSelectedTour.tourPath);
        }
    }

    public void restoreState(Context context) {
        mSelectedTour = null;
        // tourPath is null when nothing is saved; equals(null) is then false for every tour, so
        // the single-tour fallback below decides.
        String tourPath = new UserPreferences(context).getSelectedTour();
        for (Tour tour : mTours) {
            if (tour.tourPath.equals(tourPath)) {
                mSelectedTour = tour;
                break;
            }
        }
        // If still none selected, and there is only one tour, select it.
        if (mSelectedTour==null && mTours.length==1) {
            mSelectedTour = mTours[0];
        }
    }

    public void updateTours(Context context) {
        List<Tour> toursList = new ArrayList<>();
        List<String> toursNames = new ArrayList<>();
        File dir = new BundleManager().bundlesPath(context);
        File[] subdirs = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory() && pathname.getName().startsWith("tour");
            }
        });
        // listFiles returns null when the directory is missing or unreadable, leaving only the
        // bundled tours.
        if (null!=subdirs) {
            for (File tourDir : subdirs) {
                // Process directory as a tour.
                toursList.add(Tour.readFromFileSystem(context, tourDir));
                toursNames.add(tourDir.getName());
            }
        }
        // Tour bundles that came with the app.
        AssetManager am = context.getAssets();
        try {
            String paths[] = am.list("tourbundles");
            for (String path : paths) {
                // Names containing a dot are skipped as files, and a bundled tour whose name
                // matches a directory tour found above is left out, so the directory copy replaces
                // it.
                if (path.startsWith("tour") && !path.contains(".") && !toursNames.contains(path)) {
                    // Process directory as a tour.
                    Tour tour = Tour.readFromAssets(context, new File("tourbundles", path).getPath());
                    toursList.add(tour);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sorted by Tour's natural ordering, so indexes used by getTour and selectTour(int) refer
        // to this sorted order.
        Collections.sort(toursList);
        mTours = toursList.toArray(new Tour[toursList.size()]);
    }

    public String getWaypointTitleWithAudio(String trackPath) {
        if (mSelectedTour == null) {
            return null;
        }
        // Only the final path segment is compared with each waypoint's audio filename, so an
        // absolute local path and a "tourresources/" path for the same file both match.
        String filename = lastPathComponent(trackPath);
        for (AudioWaypoint audioWaypoint : mSelectedTour.getWaypoints()) {
            String trackFilename = audioWaypoint.audioFilename();
            if (trackFilename != null && trackFilename.equals(filename)) {
                return audioWaypoint.getName();
            }
        }
        return null;
    }

    public String getNextWaypointTitleAfterWithAudio(String trackPath) {
        if (mSelectedTour == null) {
            return null;
        }
        String filename = lastPathComponent(trackPath);
        int index = 0;
        // If no waypoint matches, index ends at the array length and null is returned; a match on
        // the last waypoint also gives null. The next waypoint's name is returned whether or not
        // it has audio.
        for (AudioWaypoint audioWaypoint : mSelectedTour.getWaypoints()) {
            if (filename.equals(audioWaypoint.audioFilename())) {
                break;
            }
            index++;
        }
        if (index < mSelectedTour.getWaypoints().length-1) {
            return mSelectedTour.getWaypoints()[index+1].getName();
        }
        return null;
    }

    public String lastPathComponent(String path) {
        // For "tourresources/a/intro.mp3" this gives "intro.mp3"; a path without "/" is returned
        // whole, and a null path throws.
        String[] components = path.split("/");
        return components[components.length-1];
    }
}
