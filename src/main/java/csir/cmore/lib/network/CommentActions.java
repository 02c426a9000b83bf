/*
 * Exchanges incident comments with the server's comment endpoint. It fetches one comment by
 * message id, lists comments on incidents, lists gallery comments, uploads new comments with an
 * optional picture and deletes by id map. Downloaded comments, apart from gallery ones, get the
 * sender's display name from UserProcessor. Uploads go through httpMediaPost with form values and
 * an optional media URI. Success writes the server id and "uploaded" through CommentProcessor,
 * while a NetworkSyncException is recorded with handleFinalSyncException.
 */
package csir.cmore.lib.network;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import csir.cmore.lib.models.Comment;
import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.process.CommentProcessor;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.UserProcessor;
import csir.cmore.lib.support.NetworkSyncException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CommentActions extends NetworkUtilities {

    private static final String TAG = "CommentActions";

    private static final int MAX_UPLOAD_ATTEMPTS = 2;
    public final String mCommentUrl = mAccountHelper.getBaseUrl() + "/api/comment";

    public CommentActions(Context context) {
        super(context);
    }

    /**
     * For serverId 42 the query is "?$filter=messageId%20eq%2042", and only the first array
     * element is used. An empty response gives null. Any exception, such as from an empty array,
     * is caught and also gives null.
     */
    public Comment getComment(Long serverId) {
        String url = mCommentUrl +
                "?$filter=messageId%20eq%20" + serverId.toString();

        try {
            String response = httpGet(url);
            if (response != null && !response.isEmpty()) {
                JSONArray serverComments = new JSONArray(response);
                Comment comment = new Comment();
                comment.loadJson(serverComments.getJSONObject(0));
                comment.setDisplayname(new UserProcessor(mContext).findByServerId(comment.getUserId()).getDisplayName());
                return comment;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return null;
    }

    /**
     * Download incident comments from the server, newest first, and set the display name of each comment's user.
     *
     * @param latestServerId
     * @return List of downloaded {@link Comment}
     * @throws AuthenticatorException
     * @throws NetworkSyncException
     * @throws OperationCanceledException
     * @throws IOException
     * @throws JSONException
     */
    public List<Comment> getComments(
            long latestServerId)
            throws AuthenticatorException, NetworkSyncException, OperationCanceledException, IOException, JSONException {
        final ArrayList<Comment> newComments = new ArrayList<>();
        String url = mCommentUrl +
                "?$filter=";
        // For latestServerId 300 the filter reads
        // "messageId%20gt%20300%20and%20rootMessage/messageType%20eq%20'Incident'", followed by
        // "&$orderby=messageId%20desc".
        if (latestServerId > 0) {
            url += "messageId%20gt%20" + Long.toString(latestServerId) + "%20and%20";
        }
        //Only get the comments for the Incidents
        url += "rootMessage/messageType%20eq%20'Incident'";
        //Without an earlier sync, only get comments from the first known incident onwards
        if (latestServerId < 1) {
            url += "%20and%20messageId%20ge%20" + new IncidentProcessor(mContext).getFirstServerId();
        }
        url += "&$orderby=messageId%20desc";

        final String response = httpGet(url);

        if (response != null && !response.isEmpty()) {
            UserProcessor up = new UserProcessor(mContext);
            JSONArray serverComments = new JSONArray(response);
            for (int i = 0; i < serverComments.length(); i++) {
                Comment comment = new Comment();
                comment.loadJson(serverComments.getJSONObject(i));
                // The lookup result is used directly, so each sender must already be in the local
                // user table.
                comment.setDisplayname(up.findByServerId(comment.getUserId()).getDisplayName());
                newComments.add(comment);
            }
        }

        return newComments;
    }

    /**
     * The gallery id comes from GeoUserActions.getGalleryId, which returns 0 on failure. A
     * non-zero id filters on rootMessageId; zero asks for at most 20 entries with $top=20. No
     * display names are set here. An exception part-way through returns the comments parsed so
     * far.
     */
    public List<Comment> getGallery() {
        final ArrayList<Comment> newComments = new ArrayList<>();
        Long galleryId = new GeoUserActions(mContext).getGalleryId();
        String url = mCommentUrl +
                "/getGallery";
        if (galleryId != 0)
            url += "?$filter=rootMessageId%20eq%20" + galleryId;
        else url += "?$top=20";
        try {
            final String response = httpGet(url);
            if (response != null && !response.isEmpty()) {
                JSONArray serverComments = new JSONArray(response);
                for (int i = 0; i < serverComments.length(); i++) {
                    Comment comment = new Comment();
                    comment.loadJson(serverComments.getJSONObject(i));
                    newComments.add(comment);
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return newComments;
    }

    /**
     * Comments are uploaded one at a time. A non-null, non-zero id stores syncStatus "uploaded"
     * and the server id, and a failure for one comment does not stop the others.
     */
    public void postComments(List<Comment> comments) {
        CommentProcessor cp = new CommentProcessor(mContext);
        for (Comment comment : comments) {
            try {
                //Try to post to the server
                Long serverId = postComment(comment);
                if (serverId != null && serverId != 0) {
                    ContentValues values = new ContentValues();
                    values.put("syncStatus", "uploaded");
                    values.put("serverId", serverId);
                    cp.update(comment.getId(), values);
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * The form always sends rootMessageId as a string, and sends description only when it is
     * non-empty. A null mediaUrl is passed when there is no picture URL. getServerRootId is
     * dereferenced outside the try, so a null there reaches the caller's catch instead.
     */
    private Long postComment(Comment comment) throws IOException {
        Long serverId = null;
        //Setup post variables
        ContentValues values = new ContentValues();
        values.put("rootMessageId", comment.getServerRootId().toString());
        if (comment.getDescription() != null && !comment.getDescription().isEmpty()) {
            values.put("description", comment.getDescription());
        }
        Uri mediaUrl = null;
        if (!TextUtils.isEmpty(comment.getPicUrl())) {
            mediaUrl = Uri.parse(comment.getPicUrl());
        }
        try {
            final String response = httpMediaPost(mCommentUrl, mediaUrl, values);
            // The reply body is parsed as the new server id, and a non-numeric reply ends in a
            // null return.
            return Long.parseLong(response);
        } catch (NetworkSyncException e) {
            //Tag the comment as a failed sync
            CommentProcessor cp = new CommentProcessor(mContext);
            cp.handleFinalSyncException(comment.getId());
            ThrowableExtension.printStackTrace(e);
        } catch (final Exception | OutOfMemoryError e) {
            ThrowableExtension.printStackTrace(e);
        }
        return serverId;
    }

    public List<Long> deleteComments(List<IdMap> deletes) throws IOException {
        // Delegates to NetworkUtilities.deleteEntities with the comment URL.
        return super.deleteEntities(deletes, mCommentUrl);
    }
}
