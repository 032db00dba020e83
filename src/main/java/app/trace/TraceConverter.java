/*
 * Copies map-library LatLng points into new AddressModel track points, one for one and in order.
 */
package app.trace;

import app.model2.AddressModel;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the points of a corrected trace back into the track points the map screens draw.
 */
public class TraceConverter {

    public static ArrayList<AddressModel> convert(List<LatLng> points) {
        ArrayList<AddressModel> track = new ArrayList<>();
        // A null list gives an empty track, never null.
        if (points != null) {
            for (LatLng point : points) {
                AddressModel model = new AddressModel();
                model.lat = point.latitude;
                model.lng = point.longitude;
                track.add(model);
            }
        }
        return track;
    }
}
