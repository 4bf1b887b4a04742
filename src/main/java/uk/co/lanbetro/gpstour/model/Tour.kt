/*
 * Tour is a model built from a tour.json config plus track geometry, read from either the tour.gpx
 * in the app assets or a KML file named by kmlFile. The companion factories deserialize the JSON,
 * set tourPath, then load geometry; tourPath must be set before readGpxFile because the GPX uri is
 * built from it. getTrack prefers parsed GPX tracks and uses KML trackpoints only when no GPX was
 * read, gpxWaypoints reads GPX routes, and getJsonWaypoints turns the JSON waypoints into
 * optionally numbered map pins. Tours sort by order, then by translated name.
 */
package uk.co.lanbetro.gpstour.model

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import javax.xml.parsers.ParserConfigurationException
import org.alternativevision.gpx.GPXParser
import org.alternativevision.gpx.beans.GPX
import org.alternativevision.gpx.beans.Waypoint
import org.xml.sax.SAXException
import uk.co.lanbetro.gpstour.localisation.Localiser
import uk.co.lanbetro.gpstour.webservice.ResourceManager

class Tour(
    val name: String,
    val order: Int,
    @SerializedName("trackColor") val trackColor: String?,
    val waypoints: Array<AudioWaypoint>,
    var summary: List<ContentItem>,
    @SerializedName("kmlFile") var kmlFile: String?
) : BaseModel(), Comparable<Tour> {

    // Path used to look up the corresponding tour.gpx file
    @JvmField var tourPath: String? = null

    // Parsed GPX data, kept once read
    private var mGpx: GPX? = null

    // Only use this if we do not have mGpx. Instead, convert the trackpoints list in the
    // same way the gpx is converted to Latln/Waypoint pairs
    private var mKmlTrackPoints: List<Waypoint>? = null

    @Throws(BaseModel.ModelException::class)
    fun readGpxFile(context: Context) {
        val gp = GPXParser()
        // If tourPath is null, Kotlin's nullable string concatenation yields "null/tour.gpx", so
        // the open fails and is reported as an IOException.
        val uri = tourPath + "/tour.gpx"

        try {
            // use closes the asset stream even when parsing throws; if any step fails, mGpx keeps
            // whatever value it had before.
            mGpx = context.assets.open(uri).use { input -> gp.parseGPX(input) }
        } catch (err: IOException) {
            err.printStackTrace()
            // Each failure is passed to throwJsonError with the exception type and the asset uri,
            // so the caller can tell which file failed.
            throwJsonError("IOException", uri)
        } catch (err: ParserConfigurationException) {
            err.printStackTrace()
            throwJsonError("ParserConfigurationException", uri)
        } catch (err: SAXException) {
            err.printStackTrace()
            throwJsonError("SAXException", uri)
        }
    }

    /**
     * Builds a fresh list on each call, empty when neither GPX nor KML data is loaded; points from
     * all tracks are joined in file order, so a GPX with tracks of 3 and 2 points yields 5
     * LatLngs.
     */
    fun getTrack(): MutableList<LatLng> {
        val latlngs: MutableList<LatLng> = ArrayList()

        if (mGpx != null) {
            // The null check covers the case the Tour has not read the
            // GPX file into the object yet.
            val tracks = mGpx!!.tracks ?: return latlngs

            for (track in tracks) {
                for (trackPoint in track.trackPoints) {
                    latlngs.add(LatLng(trackPoint.latitude, trackPoint.longitude))
                }
            }
        } else if (mKmlTrackPoints != null) {
            for (trackPoint in mKmlTrackPoints!!) {
                latlngs.add(LatLng(trackPoint.latitude, trackPoint.longitude))
            }
        }

        return latlngs
    }

    /**
     * Each GPX route point becomes a "pin2" marker; the list is empty when no GPX was read or it
     * has no routes.
     */
    val gpxWaypoints: MutableList<MapWaypoint>
        get() {
            val waypoints: MutableList<MapWaypoint> = ArrayList()

            val gpx = mGpx ?: return waypoints
            val routes = gpx.routes ?: return waypoints

            for (route in routes) {
                for (routePoint in route.routePoints) {
                    val pos = LatLng(routePoint.latitude, routePoint.longitude)
                    waypoints.add(MapWaypoint(pos, "pin2"))
                }
            }

            return waypoints
        }

    fun getJsonWaypoints(appConfig: AppConfiguration): MutableList<MapWaypoint> {
        val waypoints: MutableList<MapWaypoint> = ArrayList()

        // Numbering starts at 1 and follows array order, so the third waypoint is labelled "3";
        // count still advances when numbers are hidden.
        var count = 1
        for (wp in this.waypoints) {
            val pos = LatLng(wp.getLatitude(), wp.getLongitude())
            val map = MapWaypoint(pos, "pin1")
            if (appConfig.showJsonWaypointNumbers) {
                map.setText("$count")
                map.setTextColor(colorFromString(appConfig.jsonWaypointNumbersColor))
                map.setTextRect(appConfig.jsonWaypointNumbersRect)
                map.setTextSize(appConfig.jsonWaypointNumbersFontSize)
            }
            map.setTitle(wp.getName())
            waypoints.add(map)
            count++
        }

        return waypoints
    }

    // Last segment of the tour path, used as an ID for the tour
    val bundleId: String?
        get() {
            val path = tourPath ?: return null
            val parts = path.split("/").toTypedArray()
            // For a tourPath of "tours/castle" this returns "castle".
            return parts[parts.size - 1]
        }

    override fun compareTo(other: Tour): Int {
        if (this.order > other.order) {
            return 1
        } else if (this.order < other.order) {
            return -1
        }
        // Equal order falls through to a case-insensitive comparison of the translated names, so
        // tours sharing order 2 sort alphabetically in the current language.
        return Localiser.translate(this.name).compareTo(Localiser.translate(other.name), true)
    }

    companion object {
        @JvmStatic
        fun readFromAssets(context: Context, tourPath: String): Tour {
            val configReader = JsonConfigReader<Tour>()

            val uri = tourPath + "/tour.json"
            // The anonymous TypeToken subclass keeps the full Tour type available to Gson at
            // runtime.
            val typeToken = object : TypeToken<Tour>() {}

            val tour = configReader.generateConfigFromAssets(context, uri, typeToken)
            // tourPath is not read from the JSON, so it has to be set here before readGpxFile
            // builds the asset uri from it.
            tour.tourPath = tourPath

            try {
                tour.readGpxFile(context)
            } catch (ignored: Exception) {
                // Failed to read a tour.gpx file, fall back to the KML file
                readKmlFile(context, tour)
            }

            return tour
        }

        @JvmStatic
        fun readFromFileSystem(context: Context, tourPath: File): Tour {
            val configReader = JsonConfigReader<Tour>()
            val typeToken = object : TypeToken<Tour>() {}
            val tour = configReader.generateConfigFromFilesystem(
                File(tourPath, "/tour.json"), typeToken
            )
            // Stores the directory path so bundleId can derive the tour ID from its last segment.
            tour.tourPath = tourPath.path

            // The tour.gpx file is not read here; if something needs the GPX data it can
            // be read later via readGpxFile
            readKmlFile(context, tour)

            return tour
        }

        private fun readKmlFile(context: Context, tour: Tour) {
            // If we have specified a kmlFile then read that
            if (tour.kmlFile != null) {
                val manager = ResourceManager(context)
                // If the resolved file does not exist, mKmlTrackPoints stays null, and getTrack
                // returns an empty list unless GPX data is loaded.
                val file = manager.localFile(context, tour.kmlFile!!)

                if (file.exists()) {
                    val kmlParser = KmlParser()
                    kmlParser.readFile(file)
                    tour.mKmlTrackPoints = kmlParser.trackpoints
                }
            }
        }
    }
}
