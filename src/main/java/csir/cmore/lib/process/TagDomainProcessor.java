package csir.cmore.lib.process;

import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.TagDomain;
import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.network.TagActions;
import csir.cmore.lib.providers.TagContract;
import csir.cmore.lib.providers.TagDomainContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Tag Domain class processor.
 */
public class TagDomainProcessor extends BaseProcessor<TagDomainContract, TagDomain> {
    /**
     * Tag name used for logging.
     */
    private static final String TAG = "TagDomainProcessor";

    /**
     * List of serverIDs for which TagDomain entities have changed on the server...
     */
    private static List<Long> changes = new ArrayList<>();


    /**
     * Constructor without a context.
     */
    protected TagDomainProcessor() {
        // The no-argument constructor leaves the context null, for Session.getProcessor, which
        // calls Initialise afterwards.
        super(new TagDomainContract(), TagDomain.class, null);
    }

    /**
     * Processor constructor.
     *
     * @param context The context for the processor
     */
    public TagDomainProcessor(Context context) {
        super(new TagDomainContract(), TagDomain.class, context);
    }

    @Override
    public boolean updateServerReferences(TagDomain tagDomain) {
        //No foreign keys to resolve.
        return true;
    }

    @Override
    public void updateLocalReferences(TagDomain tagDomain) {
        //No foreign keys to resolve.
    }

    @Override
    public void syncDeletes() {
        TagActions actions = new TagActions(mContext);
        List<IdMap> deleteEntities = getDeleted();
        List<Long> deletedEntities = null;
        try {
            deletedEntities = actions.deleteTagDomains(deleteEntities);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            return;
        }
        int lDeleted = removeDeleted(deletedEntities);
        if (deletedEntities != null && lDeleted != deletedEntities.size()) {
            //Something went wrong
        }
    }

    /**
     * changes is static, so IDs queued by any instance are fetched here. Each one is given its
     * local _id so that saving updates the existing row.
     */
    @Override
    public synchronized void syncUpdates() throws Exception {
        TagActions actions = new TagActions(mContext);
        long lastServerId = getLatestServerId();
        List<TagDomain> newEntities = actions.getTagDomains(lastServerId);
        //Loop over the changes and fetch each changed domain, keeping its local ID.
        for (Long id : changes) {
            TagDomain entity = actions.getTagDomain(id);
            entity.setId(getLocalId(entity.getServerId()));
            newEntities.add(entity);
        }
        // The queue is cleared before saving, so IDs are not queued again if the save throws.
        changes.clear();
        saveEntities(newEntities);
    }

    /**
     * Every domain's picture URL is rebuilt from its icon ID as a 144x144 image before saving. The
     * domains are saved first, then each domain's nested tags through TagProcessor. Domains with
     * null tags are skipped.
     */
    @Override
    public void saveEntities(List<TagDomain> newEntities) throws RemoteException, OperationApplicationException {
        //Get the correct images....
        NetworkUtilities nu = new NetworkUtilities(mContext);
        for (TagDomain domain : newEntities) {
            domain.setPicUrl(nu.getImageUrl(domain.getIconId(), 144, 144, "Crop"));
        }
        super.saveEntities(newEntities);
        //Save the tags of each domain
        TagProcessor tp = new TagProcessor(mContext);
        for (TagDomain domain : newEntities) {
            if (domain.getTags() != null) {
                tp.saveEntities(domain.getTags());
            }
        }
    }


    /**
     * Each domain's tags are removed through TagProcessor before the domains themselves are
     * removed.
     */
    @Override
    public int removeDeleted(List<Long> ids) {
        TagProcessor processor = new TagProcessor(mContext);
        for (Long id : ids) {
            String[] projection = new String[]{"_id"};
            String selection = "tagDomainId = ?";
            String[] selectionArgs = new String[]{id.toString()};

            // Submit the query and get a Cursor object back.
            Cursor c = mResolver.query(TagContract.TAG_CONTRACT.CONTENT_URI, projection,
                    selection, selectionArgs, null);
            List<Long> tIDs = new ArrayList<>();
            try {
                while (c.moveToNext()) {
                    //Cursor will only move forward when asked to.
                    tIDs.add(c.getLong(0));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            processor.removeDeleted(tIDs);
        }
        return super.removeDeleted(ids);
    }

    /**
     * Nothing is fetched here. The change is only queued until the next syncUpdates.
     */
    @Override
    public void addChange(Long id) {
        //Add the serverID of the TagDomain that must be updated the next time
        // a complete sync is performed...
        changes.add(id);
    }
}
