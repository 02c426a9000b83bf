package csir.cmore.lib.process;

import android.content.Context;
import android.database.Cursor;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.Resource;
import csir.cmore.lib.network.ResourceActions;
import csir.cmore.lib.providers.ResourceContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Entity Processor for the Resource class.
 */
public class ResourceProcessor extends BaseProcessor<ResourceContract, Resource> {

    /**
     * Tag name used for logging.
     */
    private static final String TAG = "ResourceProcessor";

    /**
     * List of serverIDs for which Resource entities have changed on the server...
     */
    private static final List<Long> changes = new ArrayList<>();

    /**
     * This defaults to true in the two constructors that take no notify argument.
     */
    private boolean mNotify;

    /**
     * Constructor without a context.
     */
    protected ResourceProcessor() {
        // The no-argument constructor leaves the context null, for Session.getProcessor, which
        // calls Initialise afterwards.
        super(new ResourceContract(), Resource.class, null);
        mNotify = true;
    }

    /**
     * Constructor.
     *
     * @param context The context for the processor.
     */
    public ResourceProcessor(Context context) {
        super(new ResourceContract(), Resource.class, context);
        mNotify = true;
    }

    /**
     * Constructor for controlling notifications.
     *
     * @param notify Set this to true to generate notifications.
     * @param context The context for the Processor.
     */
    public ResourceProcessor(Context context, boolean notify){
        super(new ResourceContract(), Resource.class, context);
        mNotify = notify;
    }

    @Override
    public boolean updateServerReferences(Resource entity) {
        // Always true, because resources have no foreign references to resolve before upload.
        return true;
    }

    @Override
    public void updateLocalReferences(Resource entity) {
        //Nothing to resolve.
    }

    @Override
    public void syncDeletes() {
        ResourceActions actions = new ResourceActions(mContext);
        List<IdMap> deleteEntities = getDeleted();
        List<Long> deletedEntities = null;
        try {
            deletedEntities = actions.deleteResources(deleteEntities);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        int lDeleted = removeDeleted(deletedEntities);
        if (deletedEntities != null && lDeleted != deletedEntities.size()) {
            //Something went wrong
        }
    }

    /**
     * changes is static, so IDs queued by any ResourceProcessor instance are fetched here. A
     * changed resource keeps its local _id and current state, so saving updates the existing row
     * without resetting its state.
     */
    @Override
    public synchronized void syncUpdates() throws Exception {
        ResourceActions actions = new ResourceActions(mContext);
        long lastServerId = getLatestServerId();
        List<Resource> newEntities = actions.getResources(lastServerId);
        List<Long> pending;
        synchronized (changes) {
            pending = new ArrayList<>(changes);
        }
        //Loop over the changes and fetch each changed resource from the server.
        for(Long serverId: pending) {
            Resource entity = actions.getResource(serverId);
            // A changed ID for which the server returns null is skipped and is not queued again.
            if(entity!=null){
                //If there is a local entity...
                Resource localEntity = findByServerId(serverId);
                if(localEntity!=null){
                    entity.setId(localEntity.getId());
                    entity.setCurrentState(localEntity.getCurrentState());
                }
                newEntities.add(entity);
            }
        }
        // Fetched IDs are removed from the queue before saving, so they are not queued again if the save throws.
        synchronized (changes) {
            for (Long serverId : pending) {
                changes.remove(serverId);
            }
        }
        saveEntities(newEntities);
    }

    /**
     * Nothing is fetched here. The change is only queued until the next syncUpdates.
     */
    @Override
    public void addChange(Long id) {
        //Add the serverID of the resource that must be updated the next time
        // a complete sync is performed...
        synchronized (changes) {
            changes.add(id);
        }
    }

    @Override
    public void slimSync() {
        //Resource changes are picked up through a slim sync of the incidents.
        IncidentProcessor incidentProcessor = new IncidentProcessor(mContext);
        // Resource changes are picked up through the incident slim sync rather than a
        // resource-specific sync.
        incidentProcessor.slimSync();
    }

    public List<Resource> getAllWithServerTagId(Long mServerTagID) {
        String[] projection = mContract.PROJECTION;
        // mServerTagID must not be null. Results are sorted by description in descending order.
        Cursor c = mResolver.query(
                mContract.CONTENT_URI,  // The content URI of the resources table
                projection,                       // The columns to return for each row
                "serverTagId = ?",                    // Selection criteria
                new String[]{mServerTagID.toString()},                     // Selection arguments
                JOIN_DISCRIMINATOR + "description DESC"    // The sort order for the returned rows
        );
        return getEntities(c);
    }
}
