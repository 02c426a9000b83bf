package csir.cmore.lib.process;

import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.MessageTag;
import csir.cmore.lib.models.TagValue;
import csir.cmore.lib.network.MessageTagActions;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.providers.TagValueContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Entity Processor for the MessageTag class.
 */
public class MessageTagProcessor extends BaseProcessor<MessageTagContract, MessageTag> {
    /**
     * Tag name used for logging.
     */
    private static final String TAG = "MessageTagProcessor";

    /**
     * List of serverIDs for which MessageTag entities have changed on the server...
     */
    private List<Long> changes = new ArrayList<>();

    /**
     * Constructor without a context.
     */
    protected MessageTagProcessor() {
        // The no-argument constructor leaves the context null, for Session.getProcessor, which
        // calls Initialise after construction.
        super(new MessageTagContract(), MessageTag.class, null, "a.");
    }

    /**
     * Constructor.
     *
     * @param context The context for the Processor.
     */
    public MessageTagProcessor(Context context) {
        super(new MessageTagContract(), MessageTag.class, context, "a.");
    }

    /**
     * Find all the MessageTag entities with a specified tag ID.
     *
     * @param tagId The local Id of the tag.
     * @return The MessageTag entities, newest first.
     */
    public List<MessageTag> findByTagId(Long tagId) {
        String[] projection = mContract.PROJECTION;
        Cursor c;

        // Results are sorted by local _id descending, so the most recently inserted MessageTag for
        // the tag comes first.
        c = mResolver.query(mContract.CONTENT_URI, projection, "tagId = ?",
                new String[]{tagId.toString()}, JOIN_DISCRIMINATOR + "_id DESC");

        return getEntities(c);
    }

    /**
     * Find the TagValues associated with an example MessageTag
     *
     * @param tagId The ID of the relevant tag.
     * @return The examples, or null if there is no MessageTag for the tag.
     */
    public List<TagValue> findExampleTagValuesByTagId(Long tagId) {
        // The example is the first row of findByTagId, which is the newest local MessageTag for
        // the tag.
        List<MessageTag> messageTags = this.findByTagId(tagId);
        // This returns null rather than an empty list when the tag has no MessageTag, so callers
        // must check for null before using the result.
        if (messageTags.size() == 0) return null;
        return messageTags.get(0).getTagValues(mContext);
    }

    /**
     * Fills in missing server IDs from the local tag and incident IDs. The result is true only if
     * both references resolve. Both lookups are attempted even when the first one fails.
     */
    @Override
    public boolean updateServerReferences(MessageTag messageTag) {
        boolean result = true;
        long serverId;
        //Update tag ID:
        if (messageTag.getServerTagId() == null || messageTag.getServerTagId() <= 0) {
            TagProcessor processor = new TagProcessor(mContext);
            serverId = processor.getServerId(messageTag.getTagId());
            //Check if this is valid:
            if (serverId == 0) {
                result = false;
            } else {
                messageTag.setServerTagId(serverId);
            }
        }
        //Update incident (message) ID:
        if (messageTag.getServerMessageId() == null || messageTag.getServerMessageId() <= 0) {
            IncidentProcessor processor = new IncidentProcessor(mContext);
            serverId = processor.getServerId(messageTag.getMessageId());
            //Check if this is valid:
            if (serverId == 0) {
                result = false;
            } else {
                messageTag.setServerMessageId(serverId);
            }
        }
        return result;
    }

    /**
     * The reverse of updateServerReferences: missing local tag and incident IDs are looked up from
     * the server IDs the entity carries.
     */
    @Override
    public void updateLocalReferences(MessageTag messageTag) {
        //If the local tag ID is missing, look it up from the server tag ID.
        if (messageTag.getTagId() == null || messageTag.getTagId() <= 0) {
            TagProcessor tagProcessor = new TagProcessor(mContext);
            messageTag.setTagId(tagProcessor.getLocalId(messageTag.getServerTagId()));
        }
        //If the local incident ID is missing, look it up from the server message ID.
        if (messageTag.getMessageId() == null || messageTag.getMessageId() <= 0) {
            IncidentProcessor incidentProcessor = new IncidentProcessor(mContext);
            messageTag.setMessageId(incidentProcessor.getLocalId(messageTag.getServerMessageId()));
        }
    }

    /**
     * Only the IDs the server reports as deleted are passed on to removeDeleted.
     */
    @Override
    public void syncDeletes() {
        MessageTagActions actions = new MessageTagActions(mContext);
        List<IdMap> deleteEntities = getDeleted();
        List<Long> deletedEntities = null;
        try {
            deletedEntities = actions.deleteMessageTags(deleteEntities);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            return;
        }
        int lDeleted = removeDeleted(deletedEntities);
        if (deletedEntities != null && lDeleted != deletedEntities.size()) {
            //Something went wrong
        }
    }

    @Override
    public synchronized void syncUpdates() throws Exception {
        MessageTagActions actions = new MessageTagActions(mContext);
        // Only entities with a server ID above the highest one already stored locally are fetched.
        long lastServerId = getLatestServerId();
        List<MessageTag> newEntities = actions.getMessageTags(lastServerId);

        // Downloaded entities are saved before the pending local uploads are gathered and posted.
        saveEntities(newEntities);
        List<MessageTag> uploadEntities = getUploads();
        actions.postMessageTags(uploadEntities);
    }

    /**
     * The TagValue rows that belong to each MessageTag are removed first, and only then the
     * MessageTags themselves.
     */
    @Override
    public int removeDeleted(List<Long> ids) {
        TagValueProcessor tagValueProcessor = new TagValueProcessor(mContext);
        for (Long id : ids) {
            String[] projection = new String[]{"_id"};
            String selection = "messageTagId = ?";
            String[] selectionArgs = new String[]{id.toString()};

            // Submit the query and get a Cursor object back.
            Cursor c = mResolver.query(TagValueContract.TAG_VALUE_CONTRACT.CONTENT_URI, projection,
                    selection, selectionArgs, null);
            List<Long> tvIDs = new ArrayList<>();
            try {
                while (c.moveToNext()) {
                    //Cursor will only move forward when asked to.
                    tvIDs.add(c.getLong(0));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            tagValueProcessor.removeDeleted(tvIDs);
        }
        return super.removeDeleted(ids);
    }

    /**
     * Fetches the changed entity from the server only when a local copy exists. A local row that
     * is "synchronised" is overwritten with the server version. Any other status queues the server
     * ID in changes, so pending local edits are not overwritten.
     */
    @Override
    public void addChange(Long serverId) {
        Log.d(TAG, "Updating incident with serverId: " + serverId);
        MessageTag localEntity = findByServerId(serverId);
        if (localEntity != null) {
            MessageTagActions actions = new MessageTagActions(mContext);
            MessageTag updatedEntity = actions.getMessageTag(serverId);
            updatedEntity.setSyncStatus("synchronised");
            // Keeping the local _id makes the save update the existing row instead of inserting a
            // new one.
            updatedEntity.setId(localEntity.getId());
            switch (localEntity.getSyncStatus()) {
                case "synchronised":
                    try {
                        saveEntity(updatedEntity, "synchronised");
                    } catch (RemoteException e) {
                        ThrowableExtension.printStackTrace(e);
                    } catch (OperationApplicationException e) {
                        Log.e(TAG, "Updating Failed for Incident with serverID: " + serverId);
                        ThrowableExtension.printStackTrace(e);
                    }
                    break;
                case "change":
                default:
                    changes.add(serverId);
                    break;
            }
        } else {
            //The local entity doesn't exist yet, so sync now.
            slimSyncAsync();
        }
    }

    /**
     * Any failure in syncUpdates falls back to requesting a full sync.
     */
    @Override
    public void slimSync() {
        try {
            syncUpdates();
        } catch (Exception e) {
            Log.e(TAG, "Failed to store entity... requesting full sync...");
            ThrowableExtension.printStackTrace(e);
            requestSync();
        }
    }

    /**
     * Find and return the local ID of the message tag...
     *
     * @param tagId The local ID of the tag.
     * @param messageId The local ID of the message.
     * @return The local ID of the MessageTag. Or 0 if not found.
     */
    public long getLocalId(Long tagId, Long messageId) {
        // A null tag or message ID returns 0, the same value as "not found".
        if(tagId==null || messageId==null) return 0;
        long localId = 0;
        String[] projection = new String[]{"_id"};
        String selection = JOIN_DISCRIMINATOR + "tagId = ? AND " + "messageId = ?";
        String[] selectionArgs = new String[]{tagId.toString(), messageId.toString()};


        Cursor c = mResolver.query(mContract.CONTENT_URI, projection,
                selection, selectionArgs, JOIN_DISCRIMINATOR + "_id DESC LIMIT 1");
        try {
            if (c.moveToNext()) {
                localId = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return localId;
    }
}
