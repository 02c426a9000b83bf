/*
 * Syncs tag values in both directions and also derives issue details from them. syncUpdates
 * downloads new values plus any queued by addChange, and saves them. It then copies values of
 * fields belonging to the "Issue" tag in the "System" domain onto issue messages, and finally
 * uploads new and edited values. addChange either saves a server update at once or queues it when
 * the local copy is not "synchronised". slimSync runs syncUpdates and falls back to a full sync on
 * any exception. Each value refers to a tag field and a message tag, translated through their
 * processors.
 */
package csir.cmore.lib.process;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.IssueMessage;
import csir.cmore.lib.models.MessageTag;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagDomain;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.models.TagValue;
import csir.cmore.lib.network.TagValueActions;
import csir.cmore.lib.providers.IssueMessageContract;
import csir.cmore.lib.providers.TagValueContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TagValueProcessor extends BaseProcessor<TagValueContract, TagValue> {
    private static final String TAG = TagValueProcessor.class.getSimpleName();

    /*
     *  Changes
     */
    private static List<Long> changes = new ArrayList<>();

    protected TagValueProcessor() {
        super(new TagValueContract(), TagValue.class, null);
    }

    public TagValueProcessor(Context context) {
        super(new TagValueContract(), TagValue.class, context);
    }

    /**
     * Both references are resolved independently. The result is false when either the tag field or
     * the message tag has no server id yet, but any reference that does resolve is still set.
     */
    @Override
    public boolean updateServerReferences(TagValue tagValue) {
        boolean result = true;
        /* tagFieldId */
        if (tagValue.getServerTagFieldId() == null ||
                tagValue.getServerTagFieldId() <= 0) {
            TagFieldProcessor tagFieldProcessor = new TagFieldProcessor(mContext);
            long tagFieldServerId = tagFieldProcessor.getServerId(tagValue.getTagFieldId());
            if (tagFieldServerId == 0) {
                result = result & false;
            } else {
                tagValue.setServerTagFieldId(tagFieldServerId);
            }
        }
        /* messageTagId */
        if (tagValue.getServerMessageTagId() == null ||
                tagValue.getServerMessageTagId() <= 0) {
            MessageTagProcessor messageTagProcessor = new MessageTagProcessor(mContext);
            long messageTagServerId = messageTagProcessor.getServerId(tagValue.getMessageTagId());
            if (messageTagServerId == 0) {
                result = result & false;
            } else {
                tagValue.setServerMessageTagId(messageTagServerId);
            }
        }
        return result;
    }

    /**
     * Each local id is derived from its server id only when it is missing or not positive.
     */
    @Override
    public void updateLocalReferences(TagValue tagValue) {
        /* tagFieldId */
        if (tagValue.getTagFieldId() == null ||
                tagValue.getTagFieldId() <= 0) {
            TagFieldProcessor tagFieldProcessor = new TagFieldProcessor(mContext);
            tagValue.setTagFieldId(tagFieldProcessor.getLocalId(tagValue.getServerTagFieldId()));
        }
        /* messageTagId */
        if (tagValue.getMessageTagId() == null ||
                tagValue.getMessageTagId() <= 0) {
            MessageTagProcessor messageTagProcessor = new MessageTagProcessor(mContext);
            tagValue.setMessageTagId(messageTagProcessor.getLocalId(tagValue.getServerMessageTagId()));
        }
    }

    @Override
    public void syncDeletes() {
        TagValueActions actions = new TagValueActions(mContext);
        // Pending deletions go to the server, and the ids it returns are the ones removed locally.
        List<IdMap> deleteEntities = getDeleted();
        List<Long> deletedEntities = null;
        try {
            deletedEntities = actions.deleteTagValues(deleteEntities);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int lDeleted = removeDeleted(deletedEntities);
        if (deletedEntities != null && lDeleted != deletedEntities.size()) {
            /* TODO: WARN User */
        }
    }

    @Override
    public synchronized void syncUpdates() throws Exception {
        // Create instance of TagValue Network Actions
        TagValueActions actions = new TagValueActions(mContext);

        // Fetch entities from server
        long lastServerId = getLatestServerId();
        // The fetch is incremental by server id; values edited on the server come in through the
        // queue below.
        List<TagValue> newEntities = actions.getTagValues(lastServerId);

        // Append changes to entities
        List<Long> pending;
        // A snapshot is taken under the lock so the slow network fetches run without holding it.
        synchronized (changes) {
            pending = new ArrayList<>(changes);
        }
        for (Long id : pending) {
            TagValue entity = actions.getTagValue(id);
            entity.setId(getLocalId(entity.getServerId()));
            newEntities.add(entity);
        }
        // Only the fetched ids are removed, one occurrence each, so ids queued by addChange during
        // the fetches stay for the next run. Clearing the list here would drop them.
        synchronized (changes) {
            for (Long id : pending) {
                changes.remove(id);
            }
        }

        // Save entities
        saveEntities(newEntities);

        // Copy values of the system "Issue" tag onto issue messages
        Tag issueTag = null;
        // Issue propagation runs only when both the "System" domain and its "Issue" tag exist;
        // otherwise the whole section is skipped.
        TagDomain systemDomain = TagDomain.findByName(mContext, "System");
        if(systemDomain != null)
            issueTag = Tag.findTagByName(mContext, "Issue", systemDomain.getId());
        if(issueTag != null) {
            // Server ids of the Issue tag's fields, compared against each downloaded value's
            // server tag field id.
            List<Long> issueTagFieldServerIds = new ArrayList<>();
            for(TagField tagField : issueTag.getTagFields(mContext)) {
                issueTagFieldServerIds.add(tagField.getServerId());
            }

            IncidentProcessor iProcessor = new IncidentProcessor(mContext);
            IssueMessageProcessor issueMessageProcessor = new IssueMessageProcessor(mContext);
            MessageTagProcessor messageTagProcessor = new MessageTagProcessor(mContext);

            List<String> types = Arrays.asList("bug report","feature request");
            List<String> categories = Arrays.asList("portal","blueprint","core","mobile");
            List<String> priorities = Arrays.asList("low","medium","high","critical");

            // Only values downloaded in this run are considered. Each needs a non-null value and a
            // field of the Issue tag, and its message tag is looked up by server id.
            for(TagValue tv : newEntities) {
                if(tv != null && tv.getValue() != null && issueTagFieldServerIds.contains(tv.getServerTagFieldId())) {
                    MessageTag mt = messageTagProcessor.findByServerId(tv.getServerMessageTagId());
                    if(mt != null) {
                        // The issue message is found through the message tag's server message id.
                        // When none exists, a new one is built and linked to the incident the
                        // message tag points to locally, if that incident is found.
                        IssueMessage iM = issueMessageProcessor.findByServerId(mt.getServerMessageId());
                        if(iM == null) {
                            iM = new IssueMessage();
                            Incident incident = iProcessor.findById(mt.getMessageId());
                            if(incident != null) {
                                iM.setServerMessageId(incident.getServerId());
                                iM.setMessageId(incident.getId());
                            }
                        }

                        // Matching is case-insensitive but the original text is stored. For
                        // example, "High" lowercases to "high", which is in priorities, so the
                        // priority becomes "High". A value in none of the lists still leads to the
                        // issue message being saved unchanged.
                        if(types.contains(tv.getValue().toLowerCase())) {
                            iM.setIssueType(tv.getValue());
                        } else if(categories.contains(tv.getValue().toLowerCase())){
                            iM.setIssueCategory(tv.getValue());
                        } else if(priorities.contains(tv.getValue().toLowerCase())) {
                            iM.setIssuePriority(tv.getValue());
                        }
                        //TODO: Generate notification
                        saveIssue(iM);
                    }
                }
            }
        }

        // Upload entities
        List<TagValue> uploadEntities = getUploads();
        // New and edited local values are uploaded after the download and issue updates.
        actions.postTagValues(uploadEntities);
        List<TagValue> updateEntities = getUpdates();
        actions.patchTagValues(updateEntities);
    }

    /**
     * Inserts when the issue message has no id or id 0, and records the new row id parsed from the
     * returned URI. Otherwise it updates the row with that _id. In both cases observers of the
     * issue message URI are notified.
     */
    public void saveIssue(IssueMessage issueMessage) {
        ContentValues values = issueMessage.getContentValues();
        if (issueMessage.getId() == null || issueMessage.getId() == 0) {
            Uri uri = mResolver.insert(IssueMessageContract.ISSUE_MESSAGE_CONTRACT.CONTENT_URI, values);
            issueMessage.setId(ContentUris.parseId(uri));
        } else {
            mResolver.update(IssueMessageContract.ISSUE_MESSAGE_CONTRACT.CONTENT_URI, values,
                    "_id = ?", new String[] {
                            issueMessage.getId()
                                    .toString()
                    });
        }
        mResolver.notifyChange(IssueMessageContract.ISSUE_MESSAGE_CONTRACT.CONTENT_URI, null);
    }
    /*
     *  Changes Functions
     */
    @Override
    public void addChange(Long serverId) {
        Log.d(TAG, "Updating incident with serverId: " + serverId);
        TagValue localTagValue = findByServerId(serverId);
        TagValueActions actions = new TagValueActions(mContext);
        TagValue remoteTagValue = actions.getTagValue(serverId);
        if (localTagValue != null && remoteTagValue != null) {
            // Update local copy with the properties of updated entity
            remoteTagValue.setSyncStatus("synchronised");
            remoteTagValue.setId(localTagValue.getId());
            try {
                switch (localTagValue.getSyncStatus()) {
                    case "synchronised": {
                        // Save candidate entity
                        saveEntity(remoteTagValue, "synchronised");
                        break;
                    }
                    // The "change" case falls through to default, so any status other than
                    // "synchronised" defers the update to the queue.
                    case "change":
                    default: {
                        synchronized (changes) {
                            changes.add(serverId);
                        }
                        break;
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                Log.e(TAG, "Updating Failed for Incident with serverID: " + serverId);
                e.printStackTrace();
            }
        } else {
            slimSyncAsync();
        }
    }

    @Override
    public void slimSync() {
        // Any failure of syncUpdates, such as a network or save error, triggers requestSync as the
        // fallback.
        try {
            syncUpdates();
        } catch (Exception e) {
            Log.e(TAG, "Failed to store entity... requesting full sync...");
            e.printStackTrace();
            requestSync();
        }
    }

    /**
     * Tells the base class that this entity type takes part in slim sync.
     */
    @Override
    protected Boolean isSlimSyncable() {
        return true;
    }
}
