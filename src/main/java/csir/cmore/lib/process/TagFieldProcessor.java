/*
 * Keeps local tag fields in step with the server. It pulls new fields and any queued changes,
 * saves them with an icon URL and their lookups, pushes confirmed deletions, and translates the
 * parent tag reference between local and server ids through TagProcessor. Deleting a field first
 * removes the tag values that point at it, so no value outlives its field. The queue of changed
 * ids is static, so ids added through any instance are fetched by the next syncUpdates on any
 * instance.
 */
package csir.cmore.lib.process;

import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.network.TagActions;
import csir.cmore.lib.providers.TagFieldContract;
import csir.cmore.lib.providers.TagValueContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TagFieldProcessor extends BaseProcessor<TagFieldContract, TagField> {
    private static final String TAG = TagFieldProcessor.class.getSimpleName();

    /*
     *  Changes
     */
    private static List<Long> changes = new ArrayList<>();

    protected TagFieldProcessor() {
        super(new TagFieldContract(), TagField.class, null);
    }

    public TagFieldProcessor(Context context) {
        super(new TagFieldContract(), TagField.class, context);
    }

    /**
     * Fills the server tag id from the local tag id when it is missing or not positive. A lookup
     * result of 0 means the tag has no server id yet; in that case the method reports false and
     * leaves the field unchanged.
     */
    @Override
    public boolean updateServerReferences(TagField tagField) {
        boolean result = true;
        /* tagId */
        if (tagField.getServerTagId() == null ||
                tagField.getServerTagId() <= 0) {
            TagProcessor tagProcessor = new TagProcessor(mContext);
            long tagServerId = tagProcessor.getServerId(tagField.getTagId());
            if (tagServerId == 0) {
                result = result & false;
            } else {
                tagField.setServerTagId(tagServerId);
            }
        }
        return result;
    }

    /**
     * Only a missing or non-positive local tag id is filled, by mapping the server tag id back
     * through TagProcessor. A local id that is already set is kept.
     */
    @Override
    public void updateLocalReferences(TagField tagField) {
        /* tagId */
        if (tagField.getTagId() == null ||
                tagField.getTagId() <= 0) {
            TagProcessor tagProcessor = new TagProcessor(mContext);
            tagField.setTagId(tagProcessor.getLocalId(tagField.getServerTagId()));
        }
    }

    @Override
    public void syncDeletes() {
        TagActions actions = new TagActions(mContext);
        // Pending deletions are sent to the server, and only the ids it returns are removed
        // locally. On an IOException the method returns before touching any local row, so the
        // deletions stay pending.
        List<IdMap> deleteEntities = getDeleted();
        List<Long> deletedEntities = null;
        try {
            deletedEntities = actions.deleteTagFields(deleteEntities);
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
        // Only fields with server ids after the newest one stored locally are fetched. Fields
        // edited on the server keep their old ids, so they arrive through the changes queue
        // instead.
        List<TagField> newEntities = actions.getTagFields(lastServerId);

        // Append changes to entities
        for (Long id : changes) {
            TagField entity = actions.getTagField(id);
            // The refetched field carries the local id that matches its server id, so saving it
            // lines up with the stored row.
            entity.setId(getLocalId(entity.getServerId()));
            newEntities.add(entity);
        }
        changes.clear();

        // Save entities
        saveEntities(newEntities);
    }

    @Override
    public void saveEntities(List<TagField> newEntities) throws RemoteException, OperationApplicationException {
        /* TODO: Cleanup Duplicate Code */
        NetworkUtilities nu = new NetworkUtilities(mContext);
        for (TagField tagField : newEntities) {
            // Each field gets a 144 by 144 cropped image URL built from its icon id before it is
            // stored.
            tagField.setPicUrl(nu.getImageUrl(tagField.getIconId(), 144, 144, "Crop"));
        }

        /* Call super to save entity */
        super.saveEntities(newEntities);

        // Lookups are saved after their fields, so the fields already exist locally when their
        // lookups are written.
        TagFieldLookupProcessor tflProcessor = new TagFieldLookupProcessor(mContext);
        for (TagField tagField : newEntities) {
            if (tagField.getLookups() != null) {
                tflProcessor.saveEntities(tagField.getLookups());
            }
        }
    }

    @Override
    public int removeDeleted(List<Long> ids) {
        // Delete associating TagValues
        TagValueProcessor tagValueProcessor = new TagValueProcessor(mContext);
        // For each field id, e.g. 5, the ids of tag values whose tagFieldId is "5" are read and
        // removed through TagValueProcessor. Only then does the super call remove the field rows
        // themselves.
        for (Long id : ids) {
            String[] projection = {"_id"};
            String selection = "tagFieldId = ?";
            String[] selectionArgs = { id.toString() };
            Cursor c = mResolver.query(TagValueContract.TAG_VALUE_CONTRACT.CONTENT_URI, projection, selection, selectionArgs, null);
            List<Long> tvIDs = new ArrayList<>();
            try {
                while(c.moveToNext()){
                    tvIDs.add(c.getLong(0));
                }
            } finally {
                if(c != null) c.close();
            }
            tagValueProcessor.removeDeleted(tvIDs);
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
