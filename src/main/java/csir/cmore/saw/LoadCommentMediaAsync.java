/*
 * Looks up a server URL for a comment's media item off the main thread and stores it against the
 * comment. Callers pass, in order, the Activity, an ImageView, the comment id, the media item id,
 * the media type and, optionally, the Comment object. Images get a URL sized to the screen width;
 * other types get a media URL only when a comment id was given. A non-empty result is written to
 * the comment row and also copied onto the passed Comment.
 */
package csir.cmore.saw;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.ImageView;

import csir.cmore.lib.models.Comment;
import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.support.BitmapHelper;

public class LoadCommentMediaAsync extends AsyncTask<Object, Void, String> {
    private Activity mContext;
    private ImageView mMedia;
    private Long mCommentId;
    private Long mMediaItemId;
    private String mMediaItemType;
    private Comment mComment;
    
    @Override
    protected String doInBackground(Object... params) {
        mContext = (Activity) params[0];
        mMedia = (ImageView) params[1];
        mCommentId = (Long) params[2];
        mMediaItemId = (Long) params[3];
        mMediaItemType = (String) params[4];
        if (params.length == 6) {
            mComment = (Comment) params[5];
        }
        NetworkUtilities network = new NetworkUtilities(mContext);
        String comment = null;

        if ("Image".equals(mMediaItemType)) {
            comment = network.getImageUrl(mMediaItemId, BitmapHelper.getScreenWidth(mContext));
        } else if (mCommentId != null) {
            comment = network.getMediaUrl(mMediaItemId);
        }

        return comment;
    }

    @Override
    protected void onPostExecute(String url) {
        if (url != null && !url.isEmpty()) {
            // save the url in the db
            CommentData.updatePicUrl(mContext.getContentResolver(), mCommentId, url);
            if (mComment != null) {
                mComment.setPicUrl(url);
            }
        }
    }
}
