// Stand-in for GPXParser (org.alternativevision.gpx), which no registry serves: reads the
// tracks (trk/trkseg/trkpt) and routes (rte/rtept) of a GPX document with the DOM parser.
package org.alternativevision.gpx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Route;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class GPXParser {

    public GPX parseGPX(InputStream in) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        if (!"gpx".equals(name(root))) throw new SAXException("Not a GPX document: <" + root.getNodeName() + ">");
        GPX gpx = new GPX();
        // Only trk and rte under the root are read; the library's parser also collects top-level
        // wpt waypoints, which this stub skips.
        for (Element trk : children(root, "trk")) {
            Track track = new Track();
            for (Element seg : children(trk, "trkseg")) {
                for (Element pt : children(seg, "trkpt")) track.getTrackPoints().add(waypoint(pt));
            }
            gpx.addTrack(track);
        }
        for (Element rte : children(root, "rte")) {
            Route route = new Route();
            for (Element pt : children(rte, "rtept")) route.getRoutePoints().add(waypoint(pt));
            gpx.addRoute(route);
        }
        return gpx;
    }

    private static Waypoint waypoint(Element e) throws SAXException {
        Waypoint w = new Waypoint();
        try {
            w.setLatitude(Double.parseDouble(e.getAttribute("lat").trim()));
            w.setLongitude(Double.parseDouble(e.getAttribute("lon").trim()));
        } catch (NumberFormatException ex) {
            throw new SAXException("Bad lat/lon on <" + e.getNodeName() + ">", ex);
        }
        // Only name and desc are read here; the library's parser also reads waypoint fields such
        // as ele and time.
        for (Element child : children(e, null)) {
            String n = name(child);
            if ("name".equals(n)) w.setName(child.getTextContent().trim());
            else if ("desc".equals(n)) w.setDescription(child.getTextContent().trim());
        }
        return w;
    }

    /** Child elements of parent with the given local name (all when name is null). */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(name((Element) n)))) result.add((Element) n);
        }
        return result;
    }

    private static String name(Element e) {
        return e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
    }
}
