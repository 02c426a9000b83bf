/*
 * Synchronises incidents with the server and drives the other processors, because comments,
 * message tags and steps refer to an incident's local id. syncUpdates pulls incidents after the
 * latest stored server id plus any queued pushed ids, saves them, then posts new incidents and
 * patches edited ones. Deleting or discarding an incident first clears its message tags and
 * comments before the base removal runs. slimSync runs a lightweight refresh of users, resources,
 * incidents, comments, message tags, tag values and steps in that order, and requests a full sync
 * if any of them fails.
 */
package csir.cmore.lib.process;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.network.IncidentActions;
import csir.cmore.lib.providers.CommentContract;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.support.NotificationHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IncidentProcessor extends BaseProcessor<IncidentContract, Incident> {
    private final static String TAG = "IncidentProcessor";
    private final static CommentContract COMMENT_CONTRACT = new CommentContract();
    private final static MessageTagContract MESSAGE_TAG_CONTRACT = new MessageTagContract();
    /**
     * Static, so a single queue of pushed server ids is shared by every IncidentProcessor
     * instance: ids added by addChange on one instance are drained by syncUpdates on another.
     */
    private final static List<Long> changes = new ArrayList<>();

    protected IncidentProcessor() {
        super(new IncidentContract(), Incident.class, null);
    }

    public IncidentProcessor(Context context) {
        super(new IncidentContract(), Incident.class, context);
    }

    @Override
    public boolean updateServerReferences(Incident entity) {
        return true;
    }

    @Override
    public void updateLocalReferences(Incident entity) {
        Incident localEntity = findByServerId(entity.getServerId());
        if(localEntity != null)
            entity.setId(localEntity.getId());
    }

    @Override
    public void syncDeletes() {
        IncidentActions actions = new IncidentActions(mContext);
        List<IdMap> deleteEntities = getDeleted();
        List<Long> deletedEntities = null;
        try {
            deletedEntities = actions.deleteIncidents(deleteEntities);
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

    /**
     * The subquery collects the messageIds of message tag rows with this serverTagId, and those
     * are matched against incident _id values. serverTagId must not be null, because it is turned
     * into the query argument.
     */
    public List<Incident> getEntitiesWithAttachedServerTagId( final Long serverTagId ){
        Log.d(TAG, "Looking for messageTags with: " + serverTagId);
        String[] projection = mContract.PROJECTION;
        String selection = "_id IN (SELECT messageId FROM " +
                MESSAGE_TAG_CONTRACT.LIST_NAME + " WHERE serverTagId = ? )";
        String[] selectionArgs = new String[] { serverTagId.toString() };
        Cursor c = mResolver.query(mContract.CONTENT_URI, projection, selection, selectionArgs, null);
        return getEntities(c);
    }

    /**
     * Sends discarded incidents to the server under the current user's id. As in syncDeletes, only
     * the ids the server returns are removed locally, through removeDeleted, so tags and comments
     * are removed with them.
     */
    public void syncDiscards() {
        IncidentActions actions = new IncidentActions(mContext);
        AccountHelper ah = new AccountHelper(mContext);
        List<IdMap> discardEntities = getDiscarded();
        List<Long> discardedEntities = null;
        try {
            discardedEntities = actions.discardedIncident(discardEntities, ah.getUserId());
        } catch (IOException e) {
            e.printStackTrace();
        }
        int lDeleted = removeDeleted(discardedEntities);
        if(discardedEntities != null) {
            if (lDeleted != discardedEntities.size()) {
                // A partial discard is not reported
            }
        }
    }

    /**
     * The projection order fixes the indexes: getLong(0) is the local _id and getLong(1) is the
     * serverId of each row in the discardIncident state.
     */
    public List<IdMap> getDiscarded() {
        List<IdMap> deletes = new ArrayList<>();
        String[] projection = {"_id", "serverId"};
        String selection = JOIN_DISCRIMINATOR + "syncStatus = ?";
        String[] selectionArgs = new String[] { "discardIncident" };
        Cursor c = mResolver.query(mContract.CONTENT_URI, projection, selection, selectionArgs, null);
        try {
            while (c.moveToNext()) {
                deletes.add(new IdMap(c.getLong(0), c.getLong(1)));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return deletes;
    }

    @Override
    public synchronized void syncUpdates() throws Exception {
        IncidentActions actions = new IncidentActions(mContext);
        long lastServerId = getLatestServerId();
        List<Incident> newEntities = actions.getIncidents(lastServerId);
        // The notification covers only the pulled list, before any queued pushes are appended, and
        // is skipped on the first download when lastServerId is 0.
        if(lastServerId != 0)
            NotificationHelper.notifyEvents(mContext, newEntities);
        for(Long serverId : changes) {
            Incident entity = actions.getIncident(serverId);
            if(entity != null) {
                // A pushed incident keeps both its local id and its local currentState, so the
                // server copy does not overwrite the state held on the device.
                Incident localEntity = findByServerId(serverId);
                if (localEntity != null) {
                    entity.setId(localEntity.getId());
                    entity.setCurrentState(localEntity.getCurrentState());
                }
                newEntities.add(entity);
            }
        }
        // The queue is cleared only after every queued id has been fetched; if getIncident throws,
        // the ids stay queued for the next pass, while ids that returned null are dropped.
        changes.clear();
        saveEntities(newEntities);
        // Uploads follow the save: new incidents are posted whole, then incidents with local edits
        // are patched.
        List<Incident> uploadEntities = getUploads();
        actions.postCompleteIncidents(uploadEntities);
        List<Incident> updateEntities = getUpdates();
        actions.patchIncidents(updateEntities);
    }

    /**
     * Collects incidents whose syncStatus is uploadPicture.
     */
    public List<Incident> getPictureUploads() {
        List<Incident> incidents = new ArrayList<>();
        String[] projection = mContract.PROJECTION;
        String selection = "syncStatus = ?";
        String[] selectionArgs =  new String[] { "uploadPicture" };
        Cursor c = mResolver.query(mContract.CONTENT_URI, projection, selection, selectionArgs, null);
        try {
            while (c.moveToNext()) {
                Incident incident = new Incident();
                incident.loadEntity(c);
                incidents.add(incident);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return incidents;
    }

    @Override
    public int removeDeleted(List<Long> ids) {
        if (ids != null) {
            for(Long id : ids) {
                MessageTagProcessor messageTagProcessor = new MessageTagProcessor(mContext);
                String[] projection = {"_id"};
                String selection = "messageId = ?";
                String[] selectionArgs = new String[] {id.toString()};
                Cursor c = mResolver.query(MESSAGE_TAG_CONTRACT.CONTENT_URI, projection, selection, selectionArgs, null);
                List<Long> mtIDs = new ArrayList<>();
                try {
                    while (c.moveToNext()) {
                        mtIDs.add(c.getLong(0));
                    }
                }
                finally {
                    if (c != null) {
                        c.close();
                    }
                }
                messageTagProcessor.removeDeleted(mtIDs);
                mResolver.delete(COMMENT_CONTRACT.CONTENT_URI, "rootId = ?", new String[]{Long.toString(id)});
            }
        }
        return super.removeDeleted(ids);
    }

    @Override
    public void addChange(Long serverId) {
        try {
            Log.d(TAG, "Updating incident with serverId: " + serverId);
            Incident localIncident = findByServerId(serverId);
            IncidentActions actions = new IncidentActions(mContext);
            if (localIncident != null) {
                Incident updatedIncident = actions.getIncident(serverId);
                updatedIncident.setId(localIncident.getId());
                switch (localIncident.getSyncStatus()) {
                    case "synchronised": {
                        try {
                            saveEntity(updatedIncident, "synchronised");
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (OperationApplicationException e) {
                            Log.e(TAG, "Updating Failed for Incident with serverID: " + serverId);
                            e.printStackTrace();
                        }
                        break;
                    }
                    default: {
                        changes.add(serverId);
                        break;
                    }
                }
            }
        } catch(Exception e){
            Log.e(TAG, "Could not update incident now, queued for next sync: " + serverId, e);
            changes.add(serverId);
        }
    }

    @Override
    public synchronized void slimSync() {
        AccountHelper ah = new AccountHelper(mContext);
        Account mAccount = ah.getAccount();
        if(ah.isCmoreInstalled() && mAccount != null &&
                ContentResolver.isSyncPending(mAccount, mContract.AUTHORITY))
            return;
        UserProcessor userProcessor = new UserProcessor(mContext);
        ResourceProcessor resourceProcessor = new ResourceProcessor(mContext);
        CommentProcessor commentProcessor = new CommentProcessor(mContext);
        MessageTagProcessor messageTagProcessor = new MessageTagProcessor(mContext);
        TagValueProcessor tagValueProcessor = new TagValueProcessor(mContext);
        MessageStepProcessor messageStepProcessor = new MessageStepProcessor(mContext);
        try {
            // Incidents are saved before comments, tags and steps, which look up their incident's
            // local id by server id. The first exception stops the rest of the chain, and a full
            // sync is requested.
            userProcessor.syncUpdates();
            resourceProcessor.syncUpdates();
            syncUpdates();
            commentProcessor.syncUpdates();
            messageTagProcessor.syncUpdates();
            tagValueProcessor.syncUpdates();
            messageStepProcessor.syncUpdates();
        } catch (Exception e) {
            Log.e(TAG, "Failed to store entity... requesting full sync...");
            e.printStackTrace();
            requestSync();
        }
    }

    @Override
    protected Boolean isSlimSyncable() {
        return true;
    }
}
