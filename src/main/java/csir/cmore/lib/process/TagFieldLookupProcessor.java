package csir.cmore.lib.process;

import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.LongSparseArray;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.models.TagFieldLookup;
import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.network.TagFieldLookupActions;
import csir.cmore.lib.providers.TagFieldLookupContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Processor for tag field lookups. A lookup can reference another lookup through lookupId, and it
 * references a tag field through tagFieldId.
 */
public class TagFieldLookupProcessor extends BaseProcessor<TagFieldLookupContract, TagFieldLookup> {
    /**
     * Tag name used for logging.
     */
    private static final String TAG = "TagFieldLookupProcessor";

    /**
     * Static, so pending changes are shared by all instances.
     */
    private static List<Long> changes = new ArrayList<>();
    /**
     * Maps a tag field's server ID to its local _id. It is built once in init, so tag fields saved
     * later are missing from it until init runs again.
     */
    private LongSparseArray<Long> mTagFieldIdCache;

    /**
     * Skips init, because mContext is null here. The cache is built in Initialise instead.
     */
    protected TagFieldLookupProcessor() {
        super(new TagFieldLookupContract(), TagFieldLookup.class, null);
    }

    public TagFieldLookupProcessor(Context context) {
        super(new TagFieldLookupContract(), TagFieldLookup.class, context);
        init();
    }

    @Override
    protected void Initialise(Session session) {
        // init depends on mContext, so the base initialisation has to run first.
        super.Initialise(session);
        init();
    }

    private void init() {
        TagFieldProcessor tagFieldProcessor = new TagFieldProcessor(mContext);
        mTagFieldIdCache = new LongSparseArray<>();
        List<TagField> tagFields = tagFieldProcessor.getAll();
        for (TagField tagField : tagFields) {
            // LongSparseArray.append is fastest for keys in increasing order; other keys fall back
            // to put. For a duplicate server ID, the later tag field wins.
            mTagFieldIdCache.append(tagField.getServerId(), tagField.getId());
        }
    }

    /**
     * The tag field's server ID is resolved through TagFieldProcessor. The referenced lookup's
     * server ID, when a lookup is referenced, is resolved against this same table. The result is
     * false if either lookup yields 0.
     */
    @Override
    public boolean updateServerReferences(TagFieldLookup lookup) {
        boolean result = true;
        long serverId;
        if (lookup.getServerTagFieldId() == null || lookup.getServerTagFieldId() <= 0) {
            TagFieldProcessor processor = new TagFieldProcessor(mContext);
            serverId = processor.getServerId(lookup.getTagFieldId());
            //Check if this is valid:
            if (serverId == 0) {
                result = false;
            } else {
                lookup.setServerTagFieldId(serverId);
            }
        }

        if ((lookup.getServerLookupId() == null || lookup.getServerLookupId() <= 0)
                && lookup.getLookupId() != null && lookup.getLookupId() > 0) {
            serverId = getServerId(lookup.getLookupId());
            //Check if this is valid:
            if (serverId == 0) {
                result = false;
            } else {
                lookup.setServerLookupId(serverId);
            }
        }
        return result;
    }

    /**
     * The tag field ID comes from the cache, which returns null for an uncached server ID. The
     * referenced lookup is resolved only when its server ID is present.
     */
    @Override
    public void updateLocalReferences(TagFieldLookup lookup) {
        //If the local tag field ID is missing, resolve it from the server tag field ID.
        if (lookup.getTagFieldId() == null || lookup.getTagFieldId() <= 0) {
            //Get it from the cache....
            lookup.setTagFieldId(mTagFieldIdCache.get(lookup.getServerTagFieldId()));
        }
        //If the local lookup ID is missing, resolve it from the server lookup ID.
        if (lookup.getLookupId() == null || lookup.getLookupId() <= 0) {
            //Only do this if the referred entity has a serverId...
            if (lookup.getServerLookupId() != null)
                lookup.setLookupId(getLocalId(lookup.getServerLookupId()));
        }
    }

    @Override
    public void syncDeletes() {
        TagFieldLookupActions actions = new TagFieldLookupActions(mContext);
        List<IdMap> deleteLookups = getDeleted();
        List<Long> deletedLookups = null;
        try {
            deletedLookups = actions.deleteTagFieldLookups(deleteLookups);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            return;
        }
        int lDeleted = removeDeleted(deletedLookups);
        if (deletedLookups != null && lDeleted != deletedLookups.size()) {
            //Something went wrong
        }
    }

    @Override
    public synchronized void syncUpdates() throws Exception {
        TagFieldLookupActions actions = new TagFieldLookupActions(mContext);
        long lastServerId = getLatestServerId();
        List<TagFieldLookup> newLookups = actions.getTagFieldLookups(lastServerId);
        //Loop over the changes... We only keep track of the lookupIDs that have changed...
        //We get the newly changed Lookups and set the ID to ensure an update on save.
        for (Long id : changes) {
            TagFieldLookup entity = actions.getTagFieldLookup(id);
            entity.setId(getLocalId(entity.getServerId()));
            newLookups.add(entity);
        }
        // The queue is cleared before saving, so IDs are not queued again if the save throws.
        changes.clear();
        saveEntities(newLookups);
    }

    /**
     * Every picture URL is rebuilt from the icon ID as a 144x144 image before the base save.
     */
    @Override
    public void saveEntities(List<TagFieldLookup> newEntities) throws RemoteException, OperationApplicationException {
        //Get the correct image.
        NetworkUtilities nu = new NetworkUtilities(mContext);
        for (TagFieldLookup tfl : newEntities) {
            tfl.setPicUrl(nu.getImageUrl(tfl.getIconId(), 144, 144, "Crop"));
        }
        super.saveEntities(newEntities);
    }

    /**
     * Lookups that point at each deleted ID through lookupId are removed first, depth first, and
     * then the given IDs are removed.
     */
    @Override
    public int removeDeleted(List<Long> ids) {
        for (Long id : ids) {
            String[] projection = new String[]{"_id"};
            String selection = "lookupId = ?";
            String[] selectionArgs = new String[]{id.toString()};

            // Submit the query and get a Cursor object back.
            Cursor c = mResolver.query(TagFieldLookupContract.TAG_FIELD_LOOKUP_CONTRACT.CONTENT_URI, projection,
                    selection, selectionArgs, null);
            List<Long> lookupIDs = new ArrayList<>();
            try {
                while (c.moveToNext()) {
                    //Cursor will only move forward when asked to.
                    lookupIDs.add(c.getLong(0));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            removeDeleted(lookupIDs);
        }
        return super.removeDeleted(ids);
    }

    /**
     * Nothing is fetched here. The change is only queued until the next syncUpdates.
     */
    @Override
    public void addChange(Long id) {
        //Add the serverID of the lookup that must be updated the next time
        // a complete sync is performed...
        changes.add(id);
    }
}
