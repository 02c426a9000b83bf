/*
 * Pulls State entities from the server into local storage. syncUpdates asks for the states after
 * the latest stored server ID, logs how many came back and how long the call took, and saves them
 * if any arrived. The other sync hooks do nothing, and updateServerReferences always reports
 * false.
 */
package csir.cmore.lib.process;

import android.content.Context;
import android.util.Log;

import csir.cmore.lib.models.BaseCmoreEntity;
import csir.cmore.lib.models.State;
import csir.cmore.lib.network.StateActions;
import csir.cmore.lib.providers.StateContract;

import java.util.List;

public class StateProcessor extends BaseProcessor {
    public StateProcessor(Context context) {
        super(new StateContract(), State.class, context);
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
        StateActions actions = new StateActions(mContext);
        long lastServerId = getLatestServerId();
        long startTime = System.nanoTime();
        List<State> newEntities = actions.getStates(lastServerId);
        long endTime = System.nanoTime();
        // The nanosecond difference is divided into whole milliseconds, and integer division
        // truncates, so 2,500,000 ns logs as 2ms.
        long duration = (endTime - startTime)/(1000000) ; //divide by 1000000 to get milliseconds.
        Log.d("StateProcessor","Number of entities: "+newEntities.size()+" retrieved in "+duration+"ms");
        if(!newEntities.isEmpty()){
            saveEntities(newEntities);
        }
    }

    @Override
    public void addChange(Long id) {

    }
}
