package csir.cmore.saw;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;

import csir.cmore.lib.models.Comment;
import csir.cmore.sync.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CommentRecyclerViewAdapter extends RecyclerView.Adapter<CommentRecyclerViewAdapter.ViewHolder> {
    private static final String TAG = "CommentRVAdapter";
    /**
     * Every comment ever added through addComments; filter reads from here and never changes it.
     */
    private final List<Comment> mValues;
    /**
     * Comments currently displayed; positions passed to onBindViewHolder index into this list.
     */
    private final List<Comment> mFiltered;

    private final PickerActivity.PickerSelectionInterface callingFragment;

    public CommentRecyclerViewAdapter(PickerActivity.PickerSelectionInterface listener) {
        mFiltered = new ArrayList<>();
        mValues = new ArrayList<>();

        // Both lists are empty at construction, so nothing shows until addComments is called.
        mFiltered.addAll(mValues);
        callingFragment = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_comment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mFiltered.get(position);
        holder.mDesription.setText(holder.mItem.getDescription());
        holder.mTimestamp.setText(holder.mItem.getTimestamp());

        // Runs on every bind, including rebinds of recycled holders, so a preview load starts each
        // time a card is bound.
        new LoadCommentMediaAsync().execute(callingFragment.getWorkingContext(), holder.mImagePreview, null, holder.mItem.getMediaItemId(), holder.mItem.getMediaItemType(), holder.mItem);

        // The listener reads holder.mItem when tapped, so a recycled holder opens the comment it
        // was most recently bound to.
        holder.mImagePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.mItem.getPicUrl() != null) {
                    boolean isContentUrl = holder.mItem.getPicUrl().contains("file://");
                    try {
                        if (isContentUrl) {

                            String fileMime = null;
                            String mediaType = null;

                            if (holder.mItem.getMediaItem() != null) {
                                // A missing key makes getString throw JSONException. The outer
                                // catch only logs it, so the tap opens nothing.
                                JSONObject mediaItem = new JSONObject(holder.mItem.getMediaItem());
                                String mediaItemIDTemp = mediaItem.getString("mediaItemId");
                                String mediaItemTypeTemp = mediaItem.getString("mediaType");
                                String mediaItemSubTypeTemp = mediaItem.getString("mediaSubType");
                                String fileNameTemp = mediaItem.getString("filePath");

                                Long mediaItemId = null;
                                String mediaItemSubtype = null;

                                if (!mediaItemIDTemp.isEmpty())
                                    mediaItemId = Long.parseLong(mediaItemIDTemp);

                                if (!mediaItemTypeTemp.isEmpty())
                                    mediaType = mediaItemTypeTemp;

                                if (!mediaItemSubTypeTemp.isEmpty())
                                    mediaItemSubtype = mediaItemSubTypeTemp;


                                if (!fileNameTemp.isEmpty()) {
                                    try {
                                        // The extension is the text after the last dot, so
                                        // "/x/report.pdf" gives "pdf". A path with no dot yields
                                        // the whole path.
                                        fileMime = fileNameTemp.substring(fileNameTemp.lastIndexOf(".") + 1);
                                    } catch (Exception e) {

                                    }
                                }
                            }


                            if (mediaType != null) {
                                if (mediaType.equals("Image")) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse(holder.mItem.getPicUrl()), "image/*");
                                    callingFragment.getWorkingContext().startActivity(intent);
                                } else if (mediaType.equals("Video")) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse(holder.mItem.getPicUrl()), "video/*");
                                    callingFragment.getWorkingContext().startActivity(intent);
                                } else {
                                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                                    String type = "application/*";
                                    try {
                                        if (fileMime != null)
                                            type = mime.getMimeTypeFromExtension(fileMime);
                                        Intent intent = new Intent();
                                        intent.setAction(android.content.Intent.ACTION_VIEW);
                                        intent.setDataAndType(Uri.parse(holder.mItem.getPicUrl()), type);
                                        callingFragment.getWorkingContext().startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(callingFragment.getWorkingContext(), "No application found to open file", Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent();
                                        intent.setAction(android.content.Intent.ACTION_VIEW);
                                        intent.setDataAndType(Uri.parse(holder.mItem.getPicUrl()), "application/*");
                                        callingFragment.getWorkingContext().startActivity(intent);
                                    }
                                }
                            } else {
                                // No media type in the JSON, or no JSON at all, takes the same
                                // extension-based path as unrecognised types.
                                MimeTypeMap mime = MimeTypeMap.getSingleton();
                                String type = "application/*";
                                try {
                                    if (fileMime != null)
                                        type = mime.getMimeTypeFromExtension(fileMime);

                                    Intent intent = new Intent();
                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse(holder.mItem.getPicUrl()), type);
                                    callingFragment.getWorkingContext().startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(callingFragment.getWorkingContext(), "No application found to open file", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent();
                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse(holder.mItem.getPicUrl()), "application/*");
                                    callingFragment.getWorkingContext().startActivity(intent);
                                }

                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        });
        holder.mSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the bound comment to the picker; what happens next is up to the listener.
                callingFragment.onItemSelection(holder.mItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFiltered.size();
    }

    /**
     * Descriptions are lowercased but the query is not, so callers must pass a lowercase query. An
     * empty query matches every comment, and a null description is treated as empty.
     */
    public void filter(String desc) {
        // Rebuilt from mValues on each call, so filters do not narrow each other. Example:
        // descriptions "Fire at depot" and null. The query "fire" keeps only the first, and ""
        // keeps both.
        mFiltered.clear();

        for (Comment comment : mValues) {
            String description = comment.getDescription() == null ? "" : comment.getDescription();
            if (description.toLowerCase().contains(desc))
                mFiltered.add(comment);
        }

        notifyDataSetChanged();
    }

    public void addComments(List<Comment> comments) {
        // Appends without checking for duplicates and discards any active filter, so all comments
        // are shown again.
        mValues.addAll(comments);
        mFiltered.clear();
        mFiltered.addAll(mValues);
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mDesription;
        public final TextView mTimestamp;
        public final ImageView mImagePreview;
        public final FloatingActionButton mSelectButton;

        /**
         * Reassigned on every bind; the click listeners read it at click time.
         */
        public Comment mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImagePreview = view.findViewById(R.id.image_preview);
            mDesription = view.findViewById(R.id.description);
            mTimestamp = view.findViewById(R.id.time_ago);
            mSelectButton = view.findViewById(R.id.select_button);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mDesription.getText() + "'";
        }
    }
}
