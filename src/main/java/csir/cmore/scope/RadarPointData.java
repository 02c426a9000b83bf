package csir.cmore.scope;

import android.content.Context;
import android.database.Cursor;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.providers.GeoUserContract;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.InterestContract;

import java.util.ArrayList;

/**
 * Class that queries the point data shown on the radar
 */
public class RadarPointData {

    // The maximum distance used to limit radar points from being plotted
    public static final int RANGE_OF_POINTS_METERS = 20000;

    // Reference points for the data store
    private static final IncidentContract INCIDENT_CONTRACT = new IncidentContract();
    private static final InterestContract INTEREST_CONTRACT = new InterestContract();
    private static final GeoUserContract GEO_USER_CONTRACT = new GeoUserContract();

    // The local context, used for calling the content resolver
    private Context mContext;

    /**
     * Constructor that sets the context for provider calls
     *
     * @param context Context used for provider queries
     */
    public RadarPointData(Context context) {
        mContext = context;
    }

    /**
     * Method that combines the calls for different radar points and only returns those within the given range
     *
     * @param fromLat  Point to query from
     * @param fromLong Point to query from
     * @param fromAlt  Point to query from
     * @return List of radar points
     */
    public ArrayList<RadarPoint> getPoints(double fromLat, double fromLong, double fromAlt) {
        // Results are grouped by type in this order: incidents, then other users, then interests.
        // They are not sorted by distance.
        ArrayList<RadarPoint> results = new ArrayList<>();

        // get incidents
        results.addAll(getIncidents(fromLat, fromLong, fromAlt));

        // get other users
        results.addAll(getGeoUsers(fromLat, fromLong, fromAlt));

        // get tracked interests
        results.addAll(getInterests(fromLat, fromLong, fromAlt));

        return results;
    }

    /**
     * Method for getting the incident in the range
     *
     * @param fromLat  Point to query from
     * @param fromLong Point to query from
     * @param fromAlt  Point to query from
     * @return List of radar points
     */
    public ArrayList<RadarPoint> getIncidents(double fromLat, double fromLong, double fromAlt) {
        ArrayList<RadarPoint> results = new ArrayList<>();

        final Cursor c = mContext.getContentResolver().query(INCIDENT_CONTRACT.CONTENT_URI, INCIDENT_CONTRACT.PROJECTION, null, null, null);
        try {
            while (c.moveToNext()) {
                // These column indexes depend on the order of INCIDENT_CONTRACT.PROJECTION and
                // must change with it.
                String lat = c.getString(10);
                String lng = c.getString(11);
                String alt = c.getString(12);

                // Handle alt being the default
                if (alt == null || alt.isEmpty() || alt.equals("0") || alt.equals("0.0")) {
                    alt = Double.toString(fromAlt);
                }

                // Check for null
                if (lat != null && !lat.isEmpty() && lng != null && !lng.isEmpty()) {
                    double aLat = Double.parseDouble(lat);
                    double aLong = Double.parseDouble(lng);
                    double aAlt = Double.parseDouble(alt);

                    // get bearing and distance between points
                    double bearing = GeoUtils.bearing(fromLat, fromLong, aLat, aLong);
                    // Kilometres are converted to whole metres, for example 1.2345 km gives 1234.5
                    // m, which rounds to 1235.
                    long distance = Math.round((GeoUtils.distanceKm(fromLat, fromLong, aLat, aLong) * 1000));

                    // add incidents in range
                    if (distance < RANGE_OF_POINTS_METERS) {
                        results.add(new RadarPoint(c.getLong(0), c.getLong(1), c.getString(7),
                                aLat, aLong, aAlt, c.getString(6), bearing, distance, Type.Incident));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after an exception.
            c.close();
        }

        return results;
    }

    /**
     * Method for getting geo users in the range
     *
     * @param fromLat  Point to query from
     * @param fromLong Point to query from
     * @param fromAlt  Point to query from
     * @return List of radar points
     */
    public ArrayList<RadarPoint> getGeoUsers(double fromLat, double fromLong, double fromAlt) {
        ArrayList<RadarPoint> results = new ArrayList<>();
        AccountHelper ah = new AccountHelper(mContext);
        Long thisClientId = ah.getClientId();

        final Cursor gc = mContext.getContentResolver().query(GEO_USER_CONTRACT.CONTENT_URI, GEO_USER_CONTRACT.PROJECTION, null, null, null);
        try {
            while (gc.moveToNext()) {
                // For users and interests the coordinates come from columns 7 to 9 of their own
                // projections, not the incident columns.
                String lat = gc.getString(7);
                String lng = gc.getString(8);
                String alt = gc.getString(9);

                // Handle alt being the default
                if (alt == null || alt.isEmpty() || alt.equals("0") || alt.equals("0.0")) {
                    alt = Double.toString(fromAlt);
                }

                // Check for null
                if (lat != null && !lat.isEmpty() && lng != null && !lng.isEmpty()) {
                    double bLat = Double.parseDouble(lat);
                    double bLong = Double.parseDouble(lng);
                    double bAlt = Double.parseDouble(alt);

                    double bearing = GeoUtils.bearing(fromLat, fromLong, bLat, bLong);
                    long distance = Math.round((GeoUtils.distanceKm(fromLat, fromLong, bLat, bLong) * 1000));

                    // add other users in range, skipping this client
                    if (distance < RANGE_OF_POINTS_METERS && gc.getLong(1) != thisClientId) {
                        results.add(new RadarPoint(gc.getLong(0), gc.getLong(1), gc.getString(5),
                                bLat, bLong, bAlt, gc.getString(3), bearing, distance, Type.GeoUser));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            gc.close();
        }

        return results;
    }

    /**
     * Method for getting interests in the range
     *
     * @param fromLat  Point to query from
     * @param fromLong Point to query from
     * @param fromAlt  Point to query from
     * @return List of radar points
     */
    public ArrayList<RadarPoint> getInterests(double fromLat, double fromLong, double fromAlt) {
        ArrayList<RadarPoint> results = new ArrayList<>();

        final Cursor gc = mContext.getContentResolver().query(INTEREST_CONTRACT.CONTENT_URI, INTEREST_CONTRACT.PROJECTION, null, null, null);
        try {
            while (gc.moveToNext()) {
                String lat = gc.getString(7);
                String lng = gc.getString(8);
                String alt = gc.getString(9);

                // Handle alt being the default
                if (alt == null || alt.isEmpty() || alt.equals("0") || alt.equals("0.0")) {
                    alt = Double.toString(fromAlt);
                }

                // Check for null
                if (lat != null && !lat.isEmpty() && lng != null && !lng.isEmpty()) {
                    double aLat = Double.parseDouble(lat);
                    double aLong = Double.parseDouble(lng);
                    double aAlt = Double.parseDouble(alt);

                    double bearing = GeoUtils.bearing(fromLat, fromLong, aLat, aLong);
                    long distance = Math.round((GeoUtils.distanceKm(fromLat, fromLong, aLat, aLong) * 1000));

                    // add interests in range
                    if (distance < RANGE_OF_POINTS_METERS) {
                        results.add(new RadarPoint(gc.getLong(0), gc.getLong(1), gc.getString(5),
                                aLat, aLong, aAlt, gc.getString(3), bearing, distance, Type.Interest));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            gc.close();
        }

        return results;
    }

    /**
     * The types for points plotted on the radar
     */
    public enum Type {Incident, GeoUser, Interest}
}
