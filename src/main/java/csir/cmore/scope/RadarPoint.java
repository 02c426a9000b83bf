package csir.cmore.scope;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One incident, user or interest as the radar sees it from the current position: where it is,
 * its bearing in degrees from north and its distance in metres. Passed between the compass and
 * the target list as a Parcelable; lists sort nearest first.
 */
public class RadarPoint implements Parcelable, Comparable<RadarPoint> {

    // The radar's rings at a quarter, half, three quarters and all of its radius stand for 20 m,
    // 200 m, 2 km and 20 km: one ring for each tenfold distance.
    private static final double RADAR_RINGS = 4;
    private static final double RADAR_CENTRE_METERS = 2;

    private long mId;
    private long mServerId;
    private String mTimestamp;
    private double mLatitude, mLongitude, mAltitude;
    private String mDescription;
    private double mBearing;
    private long mDistance;
    private RadarPointData.Type mType;

    public RadarPoint(long id, long serverId, String timestamp, double latitude, double longitude,
                      double altitude, String description, double bearing, long distance,
                      RadarPointData.Type type) {
        mId = id;
        mServerId = serverId;
        mTimestamp = timestamp;
        mLatitude = latitude;
        mLongitude = longitude;
        mAltitude = altitude;
        mDescription = description;
        mBearing = bearing;
        mDistance = distance;
        mType = type;
    }

    public long getId() {
        return mId;
    }

    public long getServerId() {
        return mServerId;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public String getDescription() {
        return mDescription;
    }

    public double getBearing() {
        return mBearing;
    }

    public long getDistance() {
        return mDistance;
    }

    public RadarPointData.Type getType() {
        return mType;
    }

    /**
     * x on a radar drawn around (radius, radius): along the bearing, out by the log of the
     * distance (see RADAR_RINGS).
     */
    public float getScaledX(int radius) {
        return (float) (radius + scale() * radius * Math.sin(Math.toRadians(mBearing)));
    }

    public float getScaledY(int radius) {
        return (float) (radius - scale() * radius * Math.cos(Math.toRadians(mBearing)));
    }

    /**
     * Share of the radius for this distance, 0 at the centre to 1 at the rim.
     */
    private double scale() {
        double rings = Math.log10(mDistance / RADAR_CENTRE_METERS) / RADAR_RINGS;
        return Math.max(0, Math.min(1, rings));
    }

    @Override
    public int compareTo(RadarPoint another) {
        return Long.compare(mDistance, another.mDistance);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mId);
        out.writeLong(mServerId);
        out.writeString(mTimestamp);
        out.writeDouble(mLatitude);
        out.writeDouble(mLongitude);
        out.writeDouble(mAltitude);
        out.writeString(mDescription);
        out.writeDouble(mBearing);
        out.writeLong(mDistance);
        out.writeString(mType.name());
    }

    public static final Parcelable.Creator<RadarPoint> CREATOR = new Parcelable.Creator<RadarPoint>() {
        @Override
        public RadarPoint createFromParcel(Parcel in) {
            return new RadarPoint(in.readLong(), in.readLong(), in.readString(), in.readDouble(),
                    in.readDouble(), in.readDouble(), in.readString(), in.readDouble(),
                    in.readLong(), RadarPointData.Type.valueOf(in.readString()));
        }

        @Override
        public RadarPoint[] newArray(int size) {
            return new RadarPoint[size];
        }
    };
}
