/*
 * Syncs tag shorts in both directions: it downloads new ones and queued changes, saves them, then
 * posts locally created ones and patches locally edited ones. Each tag short refers to a tag and
 * optionally to a parent tag, and both references are translated between local and server ids
 * through TagProcessor. Saving and local removal are left to the base class, with no nested
 * entities or child rows handled here.
 */
package csir.cmore.lib.process;

import android.content.Context;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.TagShort;
import csir.cmore.lib.network.TagShortActions;
import csir.cmore.lib.providers.TagShortContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TagShortProcessor extends BaseProcessor<TagShortContract, TagShort> {
    private static final String TAG = TagShortProcessor.class.getSimpleName();
    /* Contracts */
    private static final TagShortContract TAG_SHORT_CONTRACT = new TagShortContract();

    protected TagShortProcessor() {
        super(new TagShortContract(), TagShort.class, null);
    }

    public TagShortProcessor(Context context) {
        super(new TagShortContract(), TagShort.class, context);
    }

    /*
     *  Changes
     */
    private static List<Long> changes = new ArrayList<>();

    /**
     * The tag and, when set, the parent tag references are resolved to server ids. Returns false
     * while either has no server id (0).
     */
    @Override
    public boolean updateServerReferences(TagShort tagShort) {
        boolean result = true;
        /* tagId */
        if (tagShort.getServerTagId() == null ||
                tagShort.getServerTagId() <= 0) {
            TagProcessor tagProcessor = new TagProcessor(mContext);
            long tagServerId = tagProcessor.getServerId(tagShort.getTagId());
            if (tagServerId == 0) {
                result = result & false;
            } else {
                tagShort.setServerTagId(tagServerId);
            }
        }
        /* parentTagId */
        if (tagShort.getParentTagId() != null && tagShort.getParentTagId() > 0 &&
                (tagShort.getServerParentTagId() == null ||
                tagShort.getServerParentTagId() <= 0)) {
            TagProcessor tagProcessor = new TagProcessor(mContext);
            long parentServerId = tagProcessor.getServerId(tagShort.getParentTagId());
            if (parentServerId == 0) {
                result = result & false;
            } else {
                tagShort.setServerParentTagId(parentServerId);
            }
        }
        return result;
    }

    @Override
    public void updateLocalReferences(TagShort tagShort) {
        /* tagId */
        if (tagShort.getTagId() == null ||
                tagShort.getTagId() <= 0) {
            TagProcessor tagProcessor = new TagProcessor(mContext);
            tagShort.setTagId(tagProcessor.getLocalId(tagShort.getServerTagId()));
        }
        /* parentTagId */
        if (tagShort.getParentTagId() == null ||
                tagShort.getParentTagId() <= 0) {
            TagProcessor tagProcessor = new TagProcessor(mContext);
            tagShort.setParentTagId(tagProcessor.getLocalId(tagShort.getServerParentTagId()));
        }
    }

    @Override
    public void syncDeletes() {
        TagShortActions actions = new TagShortActions(mContext);
        // Deletions pending locally are sent to the server; the returned list holds the ids it
        // confirmed.
        List<IdMap> deleteEntities = getDeleted();
        List<Long> deletedEntities = null;
        try {
            deletedEntities = actions.deleteTagShorts(deleteEntities);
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
        // Create instance of TagShort Network Actions
        TagShortActions actions = new TagShortActions(mContext);

        // Fetch entities from server
        long lastServerId = getLatestServerId();
        // Only tag shorts with server ids after the latest stored one are fetched; edited ones
        // arrive through the queue.
        List<TagShort> newEntities = actions.getTagShorts(lastServerId);

        // Append changes to entities
        for (Long id : changes) {
            TagShort entity = actions.getTagShort(id);
            // The refetched entity gets the local id matching its server id so the save lines up
            // with the stored row.
            entity.setId(getLocalId(entity.getServerId()));
            newEntities.add(entity);
        }
        // Queued ids are dropped once all of them were fetched; a failing fetch exits earlier and
        // leaves them queued.
        changes.clear();

        // Save entities
        saveEntities(newEntities);

        // Upload entities
        List<TagShort> uploadEntities = getUploads();
        actions.postTagShorts(uploadEntities);
        List<TagShort> updateEntities = getUpdates();
        actions.patchTagShorts(updateEntities);
    }

    /*
     *  Changes Functions
     */
    @Override
    public void addChange(Long id) {
        changes.add(id);
    }
}
