/*
 * Pulls Step entities from the server. syncUpdates fetches the steps after the latest stored
 * server ID and saves them when the list is not empty. The delete, change and reference hooks do
 * nothing, and updateServerReferences always reports false.
 */
package csir.cmore.lib.process;

import android.content.Context;

import csir.cmore.lib.models.BaseCmoreEntity;
import csir.cmore.lib.models.Step;
import csir.cmore.lib.network.StepActions;
import csir.cmore.lib.providers.StepContract;

import java.util.List;

public class StepProcessor extends BaseProcessor {
    /**
     * Leaves the context null; Session.getProcessor creates processors through this constructor by
     * reflection and then calls Initialise on them.
     */
    protected StepProcessor() {
        super(new StepContract(), Step.class, null);
    }

    public StepProcessor(Context context) {
        super(new StepContract(), Step.class, context);
    }

    @Override
    public boolean updateServerReferences(BaseCmoreEntity entity) {
        return false;
    }

    @Override
    public void updateLocalReferences(BaseCmoreEntity entity) {

    }

    @Override
    public void syncDeletes() {

    }

    @Override
    public synchronized void syncUpdates() throws Exception {
        StepActions actions = new StepActions(mContext);
        long lastServerId = getLatestServerId();
        List<Step> newEntities = actions.getSteps(lastServerId);
        if(!newEntities.isEmpty()){
            saveEntities(newEntities);
        }
    }

    @Override
    public void addChange(Long id) {

    }
}
