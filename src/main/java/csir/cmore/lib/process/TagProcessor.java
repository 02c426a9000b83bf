/*
 * Keeps local tags in step with the server and sits at the top of a delete cascade: tags own tag
 * fields, which own tag values, and message tags also refer to tags. Syncing fetches tags newer
 * than the latest stored server id plus any ids queued by addChange. It stores them with an icon
 * URL, then stores their nested fields through TagFieldProcessor. Deleting a tag removes its
 * fields (and with them their values) and its message tags before the tag rows. The tag domain
 * reference is translated between local and server ids through TagDomainProcessor.
 */
package csir.cmore.lib.process;

import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.network.TagActions;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.providers.TagContract;
import csir.cmore.lib.providers.TagFieldContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TagProcessor extends BaseProcessor<TagContract, Tag> {
    private static final String TAG = TagProcessor.class.getSimpleName();

    /*
     *  Changes
     */
    private static List<Long> changes = new ArrayList<>();

    protected TagProcessor() {
        super(new TagContract(), Tag.class, null);
    }

    public TagProcessor(Context context) {
        super(new TagContract(), Tag.class, context);
    }

    /**
     * Returns false when the tag's domain has no server id yet, i.e. the lookup gives 0. Otherwise
     * it copies that id onto the tag when the tag's own value was missing or not positive.
     */
    @Override
    public boolean updateServerReferences(Tag tag) {
        boolean result = true;
        /* tagDomainId */
        if (tag.getServerTagDomainId() == null ||
                tag.getServerTagDomainId() <= 0) {
            TagDomainProcessor domainProcessor = new TagDomainProcessor(mContext);
            long tagDomainServerId = domainProcessor.getServerId(tag.getTagDomainId());
            if (tagDomainServerId == 0) {
                result = result & false;
            } else {
                tag.setServerTagDomainId(tagDomainServerId);
            }
        }
        return result;
    }

    /**
     * A missing or non-positive local domain id is derived from the server domain id; an existing
     * one is kept.
     */
    @Override
    public void updateLocalReferences(Tag tag) {
        /* tagDomainId */
        if (tag.getTagDomainId() == null ||
                tag.getTagDomainId() <= 0) {
            TagDomainProcessor domainProcessor = new TagDomainProcessor(mContext);
            tag.setTagDomainId(domainProcessor.getLocalId(tag.getServerTagDomainId()));
        }
    }

    @Override
    public void syncDeletes() {
        TagActions actions = new TagActions(mContext);
        // Only ids the server confirms as deleted are removed locally. An IOException aborts
        // before any local change, leaving the deletions pending.
        List<IdMap> deleteEntities = getDeleted();
        List<Long> deletedEntities = null;
        try {
            deletedEntities = actions.deleteTags(deleteEntities);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        int lDeleted = removeDeleted(deletedEntities);
        if (deletedEntities != null && lDeleted != deletedEntities.size()) {
            /* TODO: WARN User */
        }
    }

    @Override
    public synchronized void syncUpdates() throws Exception {
        // Create instance of Tag Network Actions
        TagActions actions = new TagActions(mContext);

        // Fetch entities from server
        long lastServerId = getLatestServerId();
        // The fetch is incremental, so tags changed on the server come in through the queue, each
        // refetched on its own.
        List<Tag> newEntities = actions.getTags(lastServerId);

        // Append changes to entities
        for (Long id : changes) {
            Tag entity = actions.getTag(id);
            // Giving the refetched tag its matching local id lets the save line up with the row
            // already stored.
            entity.setId(getLocalId(entity.getServerId()));
            newEntities.add(entity);
        }
        // The queue is emptied only after every queued tag was fetched. If a fetch throws, the
        // method exits before this line and the ids stay queued.
        changes.clear();

        // Save entities
        saveEntities(newEntities);
    }

    @Override
    public void saveEntities(List<Tag> newEntities) throws RemoteException, OperationApplicationException {
        /* TODO: Cleanup Duplicate Code */
        NetworkUtilities nu = new NetworkUtilities(mContext);
        for (Tag tag : newEntities) {
            // Each tag gets a 144 by 144 cropped image URL built from its icon id.
            tag.setPicUrl(nu.getImageUrl(tag.getIconId(), 144, 144, "Crop"));
        }

        /* Call super to save entity */
        super.saveEntities(newEntities);

        // Fields are saved after the tags because TagFieldProcessor.updateLocalReferences maps
        // each field's server tag id to a local id, and that lookup needs the tag row to exist
        // already.
        TagFieldProcessor tf = new TagFieldProcessor(mContext);
        for (Tag tag : newEntities) {
            if (tag.getTagFields() != null) {
                tf.saveEntities(tag.getTagFields());
            }
        }
    }

    @Override
    public int removeDeleted(List<Long> ids) {
        // Delete Associating TagFields  TODO: ***ADD TESTS*** TODO
        TagFieldProcessor tagFieldProcessor = new TagFieldProcessor(mContext);
        // For each tag id, its field rows (tagId = id) are collected and removed through
        // TagFieldProcessor, which in turn removes their tag values.
        for (Long id : ids) {
            String[] projection = {"_id"};
            String selection = "tagId = ?";
            String[] selectionArgs = { id.toString() };
            Cursor c = mResolver.query(TagFieldContract.TAG_FIELD_CONTRACT.CONTENT_URI, projection, selection, selectionArgs, null);
            List<Long> tfIDs = new ArrayList<>();
            try {
                while(c.moveToNext()){
                    tfIDs.add(c.getLong(0));
                }
            } finally {
                if(c != null) c.close();
            }
            tagFieldProcessor.removeDeleted(tfIDs);
        }
        // Delete MessageTags TODO: ***ADD TESTS***
        MessageTagProcessor messageTagProcessor = new MessageTagProcessor(mContext);
        // A second pass removes the message tags that reference each tag, before the super call
        // removes the tags themselves.
        for (Long id : ids) {
            String[] projection = {"_id"};
            String selection = "tagId = ?";
            String[] selectionArgs = { id.toString() };
            Cursor c = mResolver.query(MessageTagContract.MESSAGE_TAG_CONTRACT.CONTENT_URI, projection, selection, selectionArgs, null);
            List<Long> mtIDs = new ArrayList<>();
            try {
                while(c.moveToNext()){
                    mtIDs.add(c.getLong(0));
                }
            } finally {
                if(c != null) c.close();
            }
            messageTagProcessor.removeDeleted(mtIDs);
        }
        return super.removeDeleted(ids);
    }

    /*
     *  Changes Functions
     */
    @Override
    public void addChange(Long id) {
        changes.add(id);
    }
}
