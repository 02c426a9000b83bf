/*
 * Binds each comment row from the cursor into cbug_list_item_comment by column position, and
 * decodes an optional JSON media item to decide how the image area looks. A media file already on
 * the device is drawn directly, one known only from the media item is fetched by
 * LoadCommentMediaAsync, and location links get a map marker. The first cursor row also feeds the
 * calling DetailsActivityFragment: it reveals the fragment's description view when that row has no
 * text and supplies its picture URI when none is set.
 */
package csir.cmore.cbug;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.lib.support.TimeAgo;
import csir.cmore.sync.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter class for comments to be properly synced with local db cursor
 */
public class CommentListAdapter extends CursorAdapter {

    public static final String TAG = "CommentListAdapter";
    private Context mContext;
    private DetailsActivityFragment mCallingFragment;

    private LayoutInflater mLayoutInflater;

    public CommentListAdapter(Context context, DetailsActivityFragment callingFragment, Cursor c) {
        // Passing false turns off auto-requery, so rows change only when the owner supplies a new
        // cursor.
        super(context, c, false);

        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mCallingFragment = callingFragment;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        return mLayoutInflater.inflate(R.layout.cbug_list_item_comment, parent, false);
    }

    @Override
    public void bindView(final View v, Context context, final Cursor c) {

        // Columns are read by index, so the supplied cursor must keep this order: 0 local id, 5
        // username, 7 description, 8 timestamp, 9 local picture URL, 10 media item JSON.
        String username = c.getString(5);
        String picUrl = c.getString(9);
        final String mediaItem = c.getString(10);
        String timestamp = c.getString(8);
        String description = c.getString(7);
        Long localId = c.getLong(0);

        Long serverId = null;
        String mediaType = null;
        String filename = null;

        if (mediaItem != null) {
            try {
                // A missing key throws JSONException, which is only logged; fields parsed before
                // it keep their values and the rest stay null.
                JSONObject mItem = new JSONObject(mediaItem);
                String mediaItemId = mItem.getString("mediaItemId");
                String fileType = mItem.getString("mediaType");
                filename = mItem.getString("filePath");

                // Empty strings leave serverId or mediaType null, and a null mediaType rules out
                // the local display branch below.
                if (!mediaItemId.isEmpty())
                    serverId = Long.parseLong(mediaItemId);

                if (!fileType.isEmpty())
                    mediaType = fileType;

                if (!filename.isEmpty()) {
                    try {
                        // The first 23 characters of the path are dropped; a shorter path throws,
                        // the exception is printed and filename keeps the full path.
                        filename = filename.substring(23);
                        String tmp = filename.substring(filename.lastIndexOf(".") + 1);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }

        TextView tvUsername = (TextView)v.findViewById(R.id.commentUsername);
        TextView tvComment = (TextView)v.findViewById(R.id.comment);
        ImageView ivImage = (ImageView)v.findViewById(R.id.commentImage);
        TextView tvFilename = (TextView)v.findViewById(R.id.commentImageFilename);
        // Rows are recycled, so visibility is reset on every bind; the filename view starts hidden
        // and only the other-type branch shows it.
        tvFilename.setVisibility(View.GONE);
        TextView tvDate = (TextView)v.findViewById(R.id.commentDate);

        if (tvUsername != null)
            tvUsername.setText(username);

        // Local display needs both a media type and a non-empty local URL. Otherwise a present
        // media item is loaded in the background with the image invisible but keeping its space,
        // and a row without one drops the image entirely.
        if ((mediaType != null) && (picUrl != null) && !picUrl.isEmpty()) {
            // Show the local asset
            ivImage.setVisibility(View.VISIBLE);

            // Matching is case-sensitive, so any type other than exactly "Image" or "Video" shows
            // its filename with an upload icon.
            if (mediaType.equals("Image")) {
                // The bitmap is read against the screen width taken from the stored context.
                Bitmap bm = BitmapHelper.readBitmap(Uri.parse(picUrl),
                        BitmapHelper.getScreenWidth(mContext));
                ivImage.setImageBitmap(bm);
            }
            else if (mediaType.equals("Video")) {
                ivImage.setImageResource(android.R.drawable.ic_media_play);
            }
            else {
                // Other type - just show the filename
                tvFilename.setVisibility(View.VISIBLE);
                tvFilename.setText(filename);
                ivImage.setImageResource(android.R.drawable.ic_menu_upload);
            }
        }
        else if (mediaItem != null){
            // Retrieve asset from server
            ivImage.setVisibility(View.INVISIBLE);
            // The task receives the local id, server id and media type; serverId or mediaType may
            // be null here.
            new LoadCommentMediaAsync().execute(context, ivImage, localId, serverId, mediaType);
        }
        else {
            ivImage.setVisibility(View.GONE);
        }

        tvDate.setText("");
        try {
            // Timestamps must match yyyy-MM-dd'T'HH:mm:ss. On ParseException the date text stays
            // empty for this row.
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(timestamp);
            tvDate.setText(TimeAgo.getTimeAgo(date, mContext));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        tvComment.setVisibility(View.VISIBLE);
        tvComment.setGravity(Gravity.TOP | Gravity.START);

        // Descriptions starting with one of these map URL prefixes become a centred link, and the
        // map marker replaces whatever image the media branch set.
        if ((description != null) &&
                (description.startsWith("http://maps.google.com/maps?")
                || description.startsWith("geo:<")
                || description.startsWith("http://maps.googleapis.com/maps/api/streetview?"))) {
            tvComment.setText(Html.fromHtml("<a href=\"" + description + "\">Shared location</a>"));
            tvComment.setGravity(Gravity.CENTER);

            // Show a default map for shared location
            ivImage.setVisibility(View.VISIBLE);
            ivImage.setImageResource(R.drawable.cbug_map_marker);
        }
        else
            tvComment.setText(description);

        // Only the row at position 0 updates the fragment.
        if (c.getPosition() == 0) {
            if (description == null) {
                // Hide the empty comment text view
                tvComment.setVisibility(View.GONE);

                // Update the description view
                mCallingFragment.setDescriptionVisibility(View.VISIBLE);
            }

            // Set the picture uri for the issue if it doesn't exist
            String srcUri = mCallingFragment.getPicUri();

            // The fragment's picture URI is set only while it is null or empty, so later binds of
            // row 0 never overwrite it.
            if (picUrl != null && (srcUri == null || srcUri.isEmpty()))
                mCallingFragment.setPicUri(picUrl);
        }
    }
}
