package csir.cmore.scope;

import android.location.Location;

/**
 * Great-circle sums for the radar and the incident details: the bearing and distance between two
 * positions in degrees of latitude and longitude, and a distance as readable text.
 */
public class GeoUtils {

    /**
     * Initial bearing from the first position to the second, in degrees clockwise from north,
     * 0 to 360.
     */
    public static double bearing(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[2];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return (results[1] + 360) % 360;
    }

    /**
     * Distance in kilometres.
     */
    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0] / 1000.0;
    }

    /**
     * Metres under a kilometre, else kilometres to one decimal: "850 m", "2.3 km".
     */
    public static String generalDistance(long meters) {
        if (meters < 1000) {
            return meters + " m";
        }
        return String.format("%.1f km", meters / 1000.0);
    }

    /**
     * The distance between two positions as generalDistance gives it.
     */
    public static String distanceString(double lat1, double lon1, double lat2, double lon2) {
        return generalDistance(Math.round(distanceKm(lat1, lon1, lat2, lon2) * 1000));
    }
}
