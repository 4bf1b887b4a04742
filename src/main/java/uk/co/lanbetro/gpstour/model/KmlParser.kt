/*
 * Reads a KML file and sorts its Placemarks into two lists: a Placemark holding a Point becomes a
 * waypoint with name, description and position, while each coordinate tuple inside a LineString
 * becomes a separate track point. readFile opens the stream and builds the pull parser, then
 * parseKml walks the events and passes each Placemark to parsePlacemark, which hands Point and
 * LineString elements to their own helpers. All of these share the parser field and
 * currentWaypoint, so they advance one event stream in step. The lists are never cleared, so
 * results build up across readFile calls.
 */
package uk.co.lanbetro.gpstour.model

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import org.alternativevision.gpx.beans.Waypoint
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

class KmlParser {

    companion object {
        private const val PLACEMARK = "Placemark"
        private const val LONGITUDE_INDEX = 0
        private const val LATITUDE_INDEX = 1

        @Throws(XmlPullParserException::class)
        private fun createXmlParser(inputStream: InputStream): XmlPullParser {
            val parserFactory = XmlPullParserFactory.newInstance()
            parserFactory.isNamespaceAware = true
            val parser = parserFactory.newPullParser()
            parser.setInput(inputStream, null)
            return parser
        }
    }

    /**
     * Assigned in readFile before parseKml runs, so the parse helpers may only be used from within
     * readFile.
     */
    private lateinit var parser: XmlPullParser
    private val _waypoints: MutableList<Waypoint> = mutableListOf()
    private val _trackPoints: MutableList<Waypoint> = mutableListOf()
    /**
     * The Placemark being filled; parsePlacemark and parseWaypointPoint write its fields.
     */
    private var currentWaypoint: Waypoint? = null

    val waypoints: List<Waypoint>
        get() = _waypoints

    val trackpoints: List<Waypoint>
        get() = _trackPoints

    /**
     * Read and parse errors are printed and swallowed, so any points collected before the failure
     * stay in the lists.
     */
    fun readFile(kmlFile: File) = try {
        FileInputStream(kmlFile).use { inputStream ->
            parser = createXmlParser(inputStream)
            parseKml()
        }
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
    } catch (e: XmlPullParserException) {
        e.printStackTrace()
    } catch (e: IOException) {
        e.printStackTrace()
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun parseKml() {

        var eventType = parser.eventType

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.name == PLACEMARK) {
                    currentWaypoint = Waypoint()
                    // A Placemark that contains a LineString is not added as a waypoint, so its
                    // name and description are dropped and only its coordinates are kept, as track
                    // points.
                    val isTrackpoint = parsePlacemark()
                    if(!isTrackpoint) _waypoints.add(currentWaypoint!!)
                }
            }
            eventType = parser.next()
        }
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun parsePlacemark(): Boolean {

        var eventType = parser.eventType
        var isTrackpoint = false

        // Consumes events up to this Placemark's closing tag, so parseKml's next() call moves past
        // it.
        loop@ while (true) {
            if(eventType == XmlPullParser.END_TAG && parser.name == PLACEMARK){
                break@loop
            }
            if(eventType == XmlPullParser.START_TAG){
                when(parser.name){
                    "name" -> currentWaypoint!!.name = parser.nextText()
                    "description" -> currentWaypoint!!.description = parser.nextText()
                    "Point" -> parseWaypointPoint()
                    "LineString" -> {
                        parseTrackpointLineString()
                        isTrackpoint = true
                    }
                }
            }
            // The nested helpers stop on their own end tag, so this next() steps past that tag and
            // scanning goes on inside the Placemark.
            eventType = parser.next()
        }
        return isTrackpoint
    }

    private fun parseTrackpointLineString() {

        var eventType = parser.eventType

        loop@ while (true) {
            if(eventType == XmlPullParser.END_TAG && parser.name == "LineString"){
                break@loop
            }
            if(eventType == XmlPullParser.START_TAG){
                if(parser.name == "coordinates"){
                    val coordinateLines = parser.nextText()
                    unpackTrack(coordinateLines)
                }
            }
            eventType = parser.next()
        }
    }

    private fun parseWaypointPoint() {

        var eventType = parser.eventType

        loop@ while (true) {
            if(eventType == XmlPullParser.END_TAG && parser.name == "Point"){
                break@loop
            }
            if(eventType == XmlPullParser.START_TAG){
                if(parser.name == "coordinates") {
                    val coordinateString = parser.nextText()
                    setWaypointLatLng(coordinateString, currentWaypoint)
                }
            }
            eventType = parser.next()
        }
    }

    private fun setWaypointLatLng(coordinateString: String, waypoint: Waypoint?) {
        // KML lists each position as longitude,latitude[,altitude], hence the index constants; for
        // example "-1.5,52.3,0" gives latitude 52.3 and longitude -1.5.
        val coordinateValues = coordinateString.split(",").toTypedArray()
        val currentLatitude = coordinateValues[LATITUDE_INDEX].toDouble()
        val currentLongitude = coordinateValues[LONGITUDE_INDEX].toDouble()
        waypoint!!.latitude = currentLatitude
        waypoint.longitude = currentLongitude
    }

    private fun unpackTrack(coordinateLines: String) {
        // Tuples are separated by whitespace, and blank pieces from repeated spaces or newlines
        // are filtered out; for example "-1.5,52.3,0 -1.6,52.4,0" yields two track points.
        val coordinateLinesList = coordinateLines.split("\\s|\n".toRegex()).map { it.trim() }.filter { it != "" }
        for(coordinateLine in coordinateLinesList){
            val coordinateValues = coordinateLine.split(",").toTypedArray()
            // Skips pieces that do not hold both a longitude and a latitude.
            if(coordinateValues.size < 2) continue
            val currentLatitude = coordinateValues[LATITUDE_INDEX].toDouble()
            val currentLongitude = coordinateValues[LONGITUDE_INDEX].toDouble()
            val trackpoint = Waypoint()
            trackpoint.latitude = currentLatitude
            trackpoint.longitude = currentLongitude
            _trackPoints.add(trackpoint)
        }
    }


}
