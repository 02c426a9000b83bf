/*
 * Fetches one comment's media in the background and shows it. doInBackground takes, in this order,
 * the Activity, the target ImageView, the comment id, the media item id and its type, then builds
 * a URL and reads the bitmap at screen width. onPostExecute runs on the UI thread, sets the image
 * and saves the URL on the comment.
 */
package csir.cmore.cbug;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.support.BitmapHelper;

public class LoadCommentMediaAsync extends AsyncTask<Object,Void,String> {

    private Activity mContext;
    private ImageView mMedia;
    private Long mCommentId;
    private Long mMediaItemId;
    private String mMediaItemType;
    private Bitmap mBitmap;
    
    @Override
    protected String doInBackground(final Object... params) {
        mContext = (Activity) params[0];
        mMedia = (ImageView) params[1];
        mCommentId = (Long) params[2];
        mMediaItemId = (Long) params[3];
        mMediaItemType = (String) params[4];
        
        final NetworkUtilities nu = new NetworkUtilities(mContext);
        final String picUrl;
        
        // Image items get a URL sized to the screen width. Any other type, null included, uses the
        // plain media URL.
        if("Image".equals(mMediaItemType)) {
            picUrl = nu.getImageUrl(mMediaItemId, BitmapHelper.getScreenWidth(mContext));
        }
        else{            
            picUrl = nu.getMediaUrl(mMediaItemId);
        }
        
        if (null != picUrl && !picUrl.isEmpty()) {
            mBitmap = BitmapHelper.readBitmap(Uri.parse(picUrl), BitmapHelper.getScreenWidth(mContext));
        }
        
        return picUrl;
    }

    @Override
    protected void onPostExecute(final String picUrl) {        
        // A null or empty URL skips both the image update and the stored URL.
        if (null != picUrl && !picUrl.isEmpty()) {
            final Bitmap bitmap = mBitmap;
            mMedia.setImageBitmap(bitmap);
            CommentData.updatePicUrl(mContext.getContentResolver(), mCommentId, picUrl);
        }
    }

}
