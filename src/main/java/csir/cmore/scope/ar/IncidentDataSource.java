/*
 * Produces red alert-icon markers for incidents around the current AR location. On its first
 * getMarkers call it takes the location from ARData, asks RadarPointData for incidents near that
 * point, and turns each result into an IconMarker using its description and coordinates. After
 * that the built list is kept and handed back on every later call.
 */
package csir.cmore.scope.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;

import com.jwetherell.augmented_reality.data.ARData;
import com.jwetherell.augmented_reality.data.DataSource;
import com.jwetherell.augmented_reality.ui.IconMarker;
import com.jwetherell.augmented_reality.ui.Marker;

import csir.cmore.scope.RadarPoint;
import csir.cmore.scope.RadarPointData;
import csir.cmore.sync.R;

import java.util.ArrayList;
import java.util.List;

public class IncidentDataSource extends DataSource {
    /**
     * Filled once, on first use; later calls skip the query.
     */
    private List<Marker> cachedMarkers = null;
    private Context mContext = null;
    /**
     * One bitmap for all instances; each construction decodes the alert drawable again and
     * overwrites it.
     */
    private static Bitmap icon = null;

    public IncidentDataSource(Context ctxt) {
        mContext = ctxt;
        icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.alert);
    }

    @Override
    public List<Marker> getMarkers() {
        if (cachedMarkers == null) {
            Location last_location = ARData.getCurrentLocation();
            cachedMarkers = new ArrayList<Marker>();

            RadarPointData rpd = new RadarPointData(mContext);
            // Latitude, longitude and altitude of the current location are passed as the search
            // centre.
            ArrayList<RadarPoint> pois = rpd.getIncidents(
                    last_location.getLatitude(), last_location.getLongitude(), last_location.getAltitude());

            for (RadarPoint pl : pois) {
                cachedMarkers.add(new IconMarker(
                        pl.getDescription(), pl.getLatitude(), pl.getLongitude(), pl.getAltitude(),
                        Color.RED, icon));
            }
        }
        // Later location changes leave this list as it was, because it is never rebuilt.
        return cachedMarkers;
    }
}
