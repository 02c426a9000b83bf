/*
 * Downloads workflows newer than the latest stored server id and saves them, using the raw
 * BaseProcessor type. It resolves no references, deletes nothing and ignores change notices.
 */
package csir.cmore.lib.process;

import android.content.Context;

import csir.cmore.lib.models.BaseCmoreEntity;
import csir.cmore.lib.models.Workflow;
import csir.cmore.lib.network.WorkflowActions;
import csir.cmore.lib.providers.WorkflowContract;

import java.util.List;

public class WorkflowProcessor extends BaseProcessor {
    public WorkflowProcessor(Context context) {
        super(new WorkflowContract(), Workflow.class, context);
    }

    /**
     * Always returns false; workflows carry no references to resolve here.
     */
    @Override
    public boolean updateServerReferences(BaseCmoreEntity entity) {
        return false;
    }

    @Override
    public void updateLocalReferences(BaseCmoreEntity entity) {
        return;
    }

    @Override
    public void syncDeletes() {
        return;
    }

    @Override
    public void syncUpdates() throws Exception {
        // Create instance of Workflow Network Actions
        WorkflowActions actions = new WorkflowActions(mContext);

        // Fetch entities from server
        long lastServerId = getLatestServerId();
        List<Workflow> newEntities = actions.getWorkflows(lastServerId);

        // The save is skipped when the fetch returns nothing new.
        if (!newEntities.isEmpty()) {
            saveEntities(newEntities);
        }
    }

    @Override
    public void addChange(Long id) {}
}
