package csir.cmore.scope;

/**
 * Great-circle sums for the radar and the incident details: the bearing and distance between two
 * positions in degrees of latitude and longitude, and a distance as readable text.
 */
public class GeoUtils {

    private static final double EARTH_RADIUS_KM = 6371.0;

    /**
     * Initial bearing from the first position to the second, in degrees clockwise from north,
     * 0 to 360.
     */
    public static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLon = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLon) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /**
     * Haversine distance in kilometres.
     */
    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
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
