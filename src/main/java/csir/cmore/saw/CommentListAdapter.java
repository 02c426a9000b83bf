/*
 * Fills item_comment views from cursor rows for a list shown in a DetailFragment. For each row, it
 * reads columns by fixed index and parses an optional JSON media description. It then chooses to
 * show a local picture, a type icon, a spinner while the media loads asynchronously, or no image,
 * and sets a relative timestamp and the description. Descriptions starting with a map link become
 * a "Shared location" link with a marker icon. The row at cursor position 0 also updates the
 * fragment: it can reveal the description, and it supplies the incident picture when the fragment
 * has none.
 */
package csir.cmore.saw;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.lib.support.TimeAgo;
import csir.cmore.sync.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentListAdapter extends CursorAdapter {
    public static final String TAG = "CommentListAdapter";
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private DetailFragment mCallingFragment;

    public CommentListAdapter(Context context, DetailFragment callingFragment, Cursor cursor) {
        // autoRequery is false, so the adapter does not requery on content changes; new data must
        // arrive through a new cursor.
        super(context, cursor, false);
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mCallingFragment = callingFragment;
        Log.d(TAG, "Count: " + getCount());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return mLayoutInflater.inflate(R.layout.item_comment, viewGroup, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Columns are read by position (0 id, 1 root id, 2 sync status, 7 description, 8
        // timestamp, 9 picture URL, 10 media JSON, 12 username), so the query projection must keep
        // this order.
        String username = cursor.getString(12);
        String picUrl = cursor.getString(9);
        String itemsString = cursor.getString(10);
        String timestamp = cursor.getString(8);
        String description = cursor.getString(7);
        Long id = cursor.getLong(0);
        Long rootId = cursor.getLong(1);
        String syncStatus = cursor.getString(2);

        Long mediaItemId = null;
        String mediaItemType = null;
        String fileName = null;
        String fileMime = null;
        if (itemsString != null) {

            try {
                JSONObject mediaItem = new JSONObject(itemsString);
                // getString throws JSONException when a key is missing; the catch below only logs,
                // leaving the media fields null, which sends the row down the asynchronous-load or
                // no-image branches.
                String mediaItemIDTemp = mediaItem.getString("mediaItemId");
                String mediaItemTypeTemp = mediaItem.getString("mediaType");
                fileName = mediaItem.getString("filePath");

                if (!mediaItemIDTemp.isEmpty())
                    mediaItemId = Long.parseLong(mediaItemIDTemp);

                if (!mediaItemTypeTemp.isEmpty())
                    mediaItemType = mediaItemTypeTemp;


                if (!fileName.isEmpty()) {
                    try {
                        // Drops a fixed 23-character prefix from the path. A shorter path throws,
                        // and the empty catch leaves fileName as the full path.
                        fileName = fileName.substring(23);
                        fileMime = fileName.substring(fileName.lastIndexOf(".") + 1);
                    } catch (Exception e) {

                    }
                }

            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }

        TextView usernameView = (TextView) view.findViewById(R.id.commentUsername);
        TextView commentView = (TextView) view.findViewById(R.id.comment);
        ImageView commentImage = (ImageView) view.findViewById(R.id.commentImage);
        ImageView uploadStatus = (ImageView) view.findViewById(R.id.upload_status);
        ProgressBar loadingAnimation = view.findViewById(R.id.loading_animation);
        TextView fileNameView = (TextView) view.findViewById(R.id.commentImageFilename);
        // Views are recycled, so the file-name label is hidden first and shown again only for
        // non-image, non-video media.
        fileNameView.setVisibility(View.GONE);
        TextView timestampView = (TextView) view.findViewById(R.id.commentDate);

        // The pending-upload marker is hidden only for "uploaded" and "synchronised"; any other
        // status, including null, shows it.
        if ("uploaded".equals(syncStatus) || "synchronised".equals(syncStatus)) {
            uploadStatus.setVisibility(View.GONE);
        } else {
            uploadStatus.setVisibility(View.VISIBLE);
        }

        // Set username
        if (usernameView != null)
            usernameView.setText(username);


        // && binds tighter than ||, and the right-hand test alone covers every case the left one
        // does, so this branch is taken exactly when picUrl is non-empty.
        if (mediaItemType != null && (picUrl != null && !picUrl.isEmpty()) || !TextUtils.isEmpty(picUrl)) {
            commentImage.setVisibility(View.VISIBLE);
            loadingAnimation.setVisibility(View.GONE);

            // With no media type, picUrl is treated as a plain picture decoded at screen width; if
            // decoding yields null, the spinner stays in place of the image.
            if (mediaItemType == null) {
                commentView.setText(description);
                Bitmap bitmap = BitmapHelper.readBitmap(Uri.parse(picUrl), BitmapHelper.getScreenWidth(mContext));
                if (bitmap != null) {
                    commentImage.setImageBitmap(bitmap);
                } else {
                    commentImage.setVisibility(View.INVISIBLE);
                    loadingAnimation.setVisibility(View.VISIBLE);
                }
            } else if (mediaItemType.equals("Image")) {
                Bitmap bitmap = BitmapHelper.readBitmap(Uri.parse(picUrl), BitmapHelper.getScreenWidth(mContext));
                if (bitmap != null)
                    commentImage.setImageBitmap(bitmap);
            } else if (mediaItemType.equals("Video")) {
                commentImage.setImageResource(R.drawable.ic_play_circle_outline_black_48dp);
            } else {
                // Any media type other than "Image" or "Video" shows the trimmed file name and an
                // archive icon.
                fileNameView.setVisibility(View.VISIBLE);
                loadingAnimation.setVisibility(View.GONE);
                fileNameView.setText(fileName);
                commentImage.setImageResource(R.drawable.ic_archive_black_48dp);
            }
        } else if (itemsString != null) {
            commentImage.setVisibility(View.INVISIBLE);
            loadingAnimation.setVisibility(View.VISIBLE);
            new LoadCommentMediaAsync().execute(context, commentImage, id, mediaItemId, mediaItemType);
        } else {
            // No image here
            Log.d(TAG, "No image here...");
            commentImage.setVisibility(View.GONE);
            loadingAnimation.setVisibility(View.GONE);
        }


        // Set timestamp
        timestampView.setText("");
        // The pattern has no time zone, so the string is read in the device's default zone. A
        // parse failure leaves the date blank.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            Date date = format.parse(timestamp);
            timestampView.setText(TimeAgo.getTimeAgo(date, mContext));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Set comment
        commentView.setText(description);

        // Set URL if geocode


        if (description != null) {
            // These three prefixes count as a shared location. The text becomes a link and the
            // image becomes a marker, overriding whatever image the branches above chose.
            if (description.startsWith("http://maps.google.com/maps?") ||
                    description.startsWith("geo:<") ||
                    description.startsWith("http://maps.googleapis.com/maps/api/streetview?")) {
                commentView.setText(Html.fromHtml("<a href=\"" + description + "\">" + "Shared location" + "</a>"));
                commentView.setGravity(Gravity.CENTER_HORIZONTAL);
                commentImage.setVisibility(View.VISIBLE);
                loadingAnimation.setVisibility(View.GONE);
                commentImage.setImageResource(R.drawable.map_marker);
            }
        }

        // Set picture and first comment as incident description
        if (cursor.getPosition() == 0) {
            // Show the description when the first comment only carries a picture
            if (description == null && picUrl != null) {
                // A first comment with a picture but no description still makes the comment view
                // and the fragment's description visible.
                commentView.setVisibility(View.VISIBLE);
                mCallingFragment.setDescriptionVisibility(View.VISIBLE);
            }
            // Only the first row's picture can become the incident picture, and only while the
            // fragment has none, so later binds do not replace it.
            String incidentPicUri = mCallingFragment.getPicUri();
            if (picUrl != null && (incidentPicUri == null || incidentPicUri.isEmpty())) {
                mCallingFragment.setPicUri(picUrl);
            }
        }
    }
}
