/*
 * Keeps locally stored comments in step with the server through the shared BaseProcessor sync
 * steps, translating between a comment's local incident id (rootId) and the incident's server id
 * through IncidentProcessor. syncUpdates downloads comments newer than the latest stored server
 * id, refetches any queued ids, bumps comment counts on matching incidents, saves, notifies, and
 * then posts pending uploads. A server push through addChange either overwrites an unchanged
 * synchronised row in place or, when the comment is not stored, calls slimSyncAsync. slimSync here
 * delegates to IncidentProcessor.slimSync, whose chain includes the comment pull.
 */
package csir.cmore.lib.process;

import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import csir.cmore.lib.models.Comment;
import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.network.CommentActions;
import csir.cmore.lib.providers.CommentContract;
import csir.cmore.lib.support.NotificationHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CommentProcessor extends BaseProcessor<CommentContract, Comment> {
    private final static String TAG = "CommentProcessor";
    /**
     * Server ids whose comments are refetched in full during syncUpdates; the list is emptied
     * after each pass.
     */
    private List<Long> changes;
    protected CommentProcessor() {
        super(new CommentContract(), Comment.class, null);
        changes = new ArrayList<>();
    }

    public CommentProcessor(Context context) {
        super(new CommentContract(), Comment.class, context);
        changes = new ArrayList<>();
    }

    @Override
    public boolean updateServerReferences(Comment entity) {
        boolean result = true;
        if(entity.getServerRootId() == null || entity.getServerRootId() <= 0) {
            IncidentProcessor processor = new IncidentProcessor(mContext);
            long serverId = processor.getServerId(entity.getRootId());
            if(serverId == 0)
                result = false;
            else
                entity.setServerRootId(serverId);
        }
        return result;
    }

    @Override
    public void updateLocalReferences(Comment entity) {
        IncidentProcessor incidentProcessor = new IncidentProcessor(mContext);
        if(entity.getRootId() == null || entity.getRootId() <= 0)
            entity.setRootId(incidentProcessor.getLocalId(entity.getServerRootId()));
    }

    @Override
    public void syncDeletes() {
        CommentActions actions = new CommentActions(mContext);
        List<IdMap> deleteEntities = getDeleted();
        List<Long> deletedEntities = null;
        try {
            deletedEntities = actions.deleteComments(deleteEntities);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int lDeleted = removeDeleted(deletedEntities);
        if(deletedEntities != null) {
            if (lDeleted != deletedEntities.size()) {
                // A partial delete is not reported
            }
        }
    }

    @Override
    public synchronized void syncUpdates() throws Exception {
        CommentActions actions = new CommentActions(mContext);
        // Zero means no comment is stored yet, so this is the first download; that value gates
        // both the count bumps and the notification below.
        long lastServerId = getLatestServerId();
        List<Comment> newEntities = actions.getComments(lastServerId);
        for(Long id : changes) {
            Comment entity = actions.getComment(id);
            // The refetched comment takes the local row id matching its server id, so saving
            // updates that row instead of adding a duplicate.
            entity.setId(getLocalId(entity.getServerId()));
            newEntities.add(entity);
        }
        changes.clear();
        // Incoming comments bump the count on their incident. Comments whose incident is not
        // stored locally are skipped, and so is the first download, which the incidents' counts
        // already hold.
        IncidentProcessor incidents = new IncidentProcessor(mContext);
        for(Comment c : newEntities){
            // For example, on the first download lastServerId is 0, so i is null for every comment
            // and no count changes; on a later pull, a comment whose root server id is 42 bumps
            // incident 42 once.
            Incident i = lastServerId == 0 ? null : incidents.findByServerId(c.getServerRootId());
            if(i != null) {
                i.bumpCommentCount();
                incidents.saveEntity(i, null);
            }
        }
        // Incident counts are saved before the comment rows, and the first bulk download raises no
        // notification because lastServerId is still 0.
        saveEntities(newEntities);
        if(lastServerId != 0)
            NotificationHelper.notifyComments(mContext, newEntities);
        // Comments whose incident has no server id are already dropped by getUploads, so they wait
        // for a later pass.
        List<Comment> uploadEntities = getUploads();
        actions.postComments(uploadEntities);
    }

    @Override
    public List<Comment> getUploads() {
        List<Comment> entities = new ArrayList<>();
        String[] projection = mContract.PROJECTION;
        // Matches both upload states; JOIN_DISCRIMINATOR from the base class is put in front of
        // the column name.
        String selection = JOIN_DISCRIMINATOR + "syncStatus = ? OR syncStatus = ?";
        String[] selectionArgs = new String[] { "upload" , "uploadInBetterNetwork"};
        Cursor c = mResolver.query(mContract.CONTENT_URI, projection, selection, selectionArgs, null);
        try {
            while (c.moveToNext()) {
                // Each row is built by reflection on the entity class; any exception ends the
                // loop, and the comments collected up to that point are still returned.
                Comment entity = mEntityClass.newInstance();
                entity.loadEntity(c);
                if(updateServerReferences(entity))
                    entities.add(entity);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return entities;
    }

    @Override
    public void addChange(Long serverId) {
        Log.d(TAG, "Updating incident with serverId: " + serverId);
        Comment localEntity = findByServerId(serverId);
        if(localEntity != null) {
            CommentActions actions = new CommentActions(mContext);
            Comment updatedEntity = actions.getComment(serverId);
            updatedEntity.setSyncStatus("synchronised");
            updatedEntity.setId(localEntity.getId());
            switch (localEntity.getSyncStatus()) {
                case "synchronised": {
                    try {
                        saveEntity(updatedEntity, "synchronised");
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        Log.e(TAG, "Updating Failed for Incident with serverID: " + serverId);
                        e.printStackTrace();
                    }
                    break;
                }
                case "change":
                default:
                    break;
            }
        }
        else
            slimSyncAsync();
    }

    @Override
    public void slimSync() {
        IncidentProcessor incidentProcessor = new IncidentProcessor(mContext);
        incidentProcessor.slimSync();
    }

    /**
     * Returns every stored comment that has a media item, sorted by description in descending
     * order.
     */
    public List<Comment> getAllCommentsWithMediaItem(Long mServerTagID) {
        String[] projection = mContract.PROJECTION;
        Cursor c = mResolver.query(mContract.CONTENT_URI, projection, "mediaItem IS NOT NULL", null,
                "description DESC");
        return getEntities(c);
    }

    @Override
    protected Boolean isSlimSyncable() {
        return true;
    }
}
