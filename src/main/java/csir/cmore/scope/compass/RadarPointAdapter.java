/*
 * Binds an array of radar points to list rows that show the date part of each timestamp, the
 * description and a formatted distance. Row views are reused when the list offers one, with their
 * TextViews cached in a ViewHolder stored as the view's tag.
 */
package csir.cmore.scope.compass;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import csir.cmore.scope.GeoUtils;
import csir.cmore.scope.RadarPoint;
import csir.cmore.sync.R;

public class RadarPointAdapter extends ArrayAdapter<RadarPoint> {
    private final Activity mContext;
    private final RadarPoint[] mRadarPoints;

    public RadarPointAdapter(Activity context, RadarPoint[] radarPoints) {
        super(context, R.layout.row_radarpoint, radarPoints);
        mContext = context;
        mRadarPoints = radarPoints;
    }

    /**
     * Caches a row's three TextViews so findViewById runs once per inflated row instead of on
     * every bind.
     */
    static class ViewHolder {
        public TextView info;
        public TextView distance;
        public TextView description;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            rowView = inflater.inflate(R.layout.row_radarpoint, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.info = (TextView) rowView.findViewById(R.id.rpInfo);
            viewHolder.distance = (TextView) rowView
                    .findViewById(R.id.rpDistance);
            viewHolder.description = (TextView) rowView
                    .findViewById(R.id.rpDescription);
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();

        String createDate = mRadarPoints[position].getTimestamp();
        // Only the text before the first T is shown, so a value shaped like yyyy-MM-ddTHH:mm:ss
        // shows yyyy-MM-dd; a null or T-less timestamp blanks the field so a reused row keeps no
        // stale date.
        if (createDate != null && createDate.contains("T")) {
            String[] splitDate = createDate.split("T");
            holder.info.setText(splitDate[0]);
        } else {
            holder.info.setText("");
        }
        holder.description.setText(mRadarPoints[position].getDescription());
        // The point's distance value is turned into display text by GeoUtils.generalDistance.
        holder.distance.setText(GeoUtils.generalDistance(mRadarPoints[position]
                .getDistance()));

        return rowView;
    }
}
