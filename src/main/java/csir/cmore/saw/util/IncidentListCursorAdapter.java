/*
 * Binds each incident row of a cursor to a list item and opens a detail pager when the item is
 * tapped. Each bind loads the row into an Incident and fills in the username, a sync badge, a
 * location icon, a shortened description, a relative time and a thumbnail. It also starts a
 * background task that may write a tag's picture path back to the row. ViewHolder looks up the
 * child views once per inflated item, and mContext comes from the base adapter.
 */
package csir.cmore.saw.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.lib.support.TimeAgo;
import csir.cmore.saw.DetailPagerActivity;
import csir.cmore.saw.IncidentData;
import csir.cmore.saw.TagHelper;
import csir.cmore.sync.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IncidentListCursorAdapter extends CursorRecyclerViewAdapter<IncidentListCursorAdapter.ViewHolder> {


    public IncidentListCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_incident, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        // A fresh Incident is built on each bind, so the background task and the click listener
        // capture this row's values and not the cursor's later position.
        final Incident incident = new Incident();
        incident.loadEntity(cursor);

        final Long id = incident.getId();
        final String filepath = incident.getPicUrl();
        final Long serverId = incident.getServerId();
        String description = incident.getDescription();
        String timestamp = incident.getTimestamp();
        String username = incident.getDisplayname();
        String syncStatus = incident.getSyncStatus();
        String nearestTown = incident.getNearestTown();
        Float lat = incident.getLatitude();
        Float lng = incident.getLongitude();


        viewHolder.mUser.setText(username);
        // The badge shows for any status except "uploaded" or "synchronised", null included.
        // Holders are recycled, so both branches must set the visibility.
        if("uploaded".equals(syncStatus) || "synchronised".equals(syncStatus)){
            viewHolder.rSuccessView.setVisibility(View.GONE);
        }else{
            viewHolder.rSuccessView.setVisibility(View.VISIBLE);
        }

        // The icon is hidden only when there is no nearest town and at least one coordinate is
        // missing. A town alone, or both coordinates, is enough to show it.
        if(TextUtils.isEmpty(nearestTown) && (lat == null || lng == null)){
            viewHolder.mLocation.setVisibility(View.GONE);
        }else{
            viewHolder.mLocation.setVisibility(View.VISIBLE);
        }
        // This is reset before filling because a recycled holder still carries the previous row's
        // text, and an empty description must show blank.
        viewHolder.mDescription.setText("");
        if (!TextUtils.isEmpty(description)) {
            final int descriptionPreviewLenght = mContext.getResources().getInteger(R.integer.description_length);
            // For example, if the resource is 50, a 60-character description becomes its first 50
            // characters plus "...", which is 53 characters.
            if (description.length() > descriptionPreviewLenght) {
                description = description.substring(0, descriptionPreviewLenght) + "...";
            }
            viewHolder.mDescription.setText(description.trim());
            viewHolder.setTextAppearance(mContext, android.R.style.TextAppearance_Small);
        }
        viewHolder.mTime.setText("");
        if (!TextUtils.isEmpty(timestamp)) {
            try {
                // Expects a zone-less form such as "2020-01-31T14:05:00"; if parsing fails, the
                // time text stays empty for this row.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date date = fmt.parse(timestamp);
                viewHolder.mTime.setText(TimeAgo.getTimeAgo(date, mContext));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // The thumbnail stays hidden unless the file exists and reading it does not throw. A null
        // bitmap shows the video-library placeholder instead.
        viewHolder.mThumbnail.setVisibility(View.GONE);
        if (filepath != null && !filepath.isEmpty()) {
            File imgFile = new File(filepath.replaceFirst("file:///", "/"));
            if (imgFile.exists()) {
                try {
                    Bitmap photo = BitmapHelper.readBitmap(Uri.parse(imgFile.getAbsolutePath()), 70);
                    if (photo != null) {
                        viewHolder.mThumbnail.setImageBitmap(photo);
                    } else {
                        viewHolder.mThumbnail.setImageResource(R.drawable.ic_video_library_black_48dp);
                    }
                    viewHolder.mThumbnail.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // This runs on every bind, so scrolling repeats it. When the incident has no picUrl, it
        // falls back to the first tag's picture and starts an icon download if that tag has no
        // picture either.
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String smallImgLocation = filepath;
                    if(smallImgLocation == null) {
                        Tag tag = incident.firstTag((mContext));
                        if (tag != null) {
                            smallImgLocation = tag.getPicUrl();
                            if(smallImgLocation == null || smallImgLocation.isEmpty()){
                                TagHelper.downloadIconAsync(tag,mContext);
                            }
                        }
                    }
                    // The row is written only for an incident with a serverId other than 0.
                    // smallImgLocation differs from filepath only when filepath is null, so the
                    // write happens when the row has no picture and the tag's picUrl is non-null.
                    // A null serverId throws NullPointerException here, and the catch below logs
                    // it.
                    if(!serverId.equals(0L) && ((smallImgLocation != null && !smallImgLocation.isEmpty()) && (filepath != null && !filepath.isEmpty()) && (!filepath.equals(smallImgLocation)) || ((filepath == null) && (smallImgLocation != null)))){
                        ContentValues values = new ContentValues();
                        values.put("picUrl",smallImgLocation);
                        IncidentData.update(mContext.getContentResolver(), id, values);
                    }
                } catch (RuntimeException error) {
                    error.printStackTrace();
                }
                return null;
            }
        }.execute();
        // Both the server id and the local id go to the detail screen. The cast requires mContext
        // to be an Activity, and request code 1 returns the result to it.
        viewHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, DetailPagerActivity.class);
                intent.putExtra("ListIndex", incident.getServerId());
                intent.putExtra("ListLocalIndex", incident.getId());
                ((Activity) mContext).startActivityForResult(intent, 1);
            }
        });
    }


    /**
     * Caches the item's child views so that binding does not search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final ImageView mThumbnail;
        public final TextView mDescription;
        public final TextView mTime;
        public final TextView mUser;
        public final ImageView rSuccessView;
        public final ImageView mLocation;

        public ViewHolder(View view) {
            super(view);
            mDescription = (TextView)view.findViewById(R.id.rDescription);
            rSuccessView = (ImageView) view.findViewById(R.id.rSuccess);
            mLocation = (ImageView) view.findViewById(R.id.location);
            mTime = (TextView) view.findViewById(R.id.rTime);
            mThumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            mUser = (TextView) view.findViewById(R.id.rUsername);
            this.mView = view;
        }
        /**
         * Posting defers the check until queued view work has run. Only descriptions of 30
         * characters or fewer switch to the Medium appearance.
         */
        public void setTextAppearanceLarge(final Context context){
            mDescription.post(new Runnable() {
                @Override
                public void run() {
                    if(mDescription.getText().length() <= 30){
                        mDescription.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    }
                }
            });
        }
        /**
         * onBindViewHolder applies the Small appearance through this, and only to non-empty
         * descriptions.
         */
        public void setTextAppearance(Context context, int id){
            mDescription.setTextAppearance(context, id);
        }
    }


}
