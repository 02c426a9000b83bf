/*
 * Downloads interests newer than the latest stored server id and saves them. Interests are never
 * deleted locally, references need no translation, and updateServerReferences accepts every
 * entity.
 */
package csir.cmore.lib.process;

import android.content.Context;

import csir.cmore.lib.models.Interest;
import csir.cmore.lib.network.InterestActions;
import csir.cmore.lib.providers.InterestContract;

import java.util.ArrayList;
import java.util.List;

public class InterestProcessor extends BaseProcessor<InterestContract, Interest> {
    private final static String TAG = "InterestProcessor";
    private List<Long> changes;
    protected InterestProcessor() {
        super(new InterestContract(), Interest.class, null);
        changes = new ArrayList<>();
    }

    public InterestProcessor(Context context) {
        super(new InterestContract(), Interest.class, context);
        changes = new ArrayList<>();
    }

    @Override
    public boolean updateServerReferences(Interest entity) {
        return true;
    }

    @Override
    public void updateLocalReferences(Interest entity) {
    }

    @Override
    public void syncDeletes() {
    }

    @Override
    public synchronized void syncUpdates() throws Exception {
        InterestActions actions = new InterestActions(mContext);
        long lastServerId = getLatestServerId();
        List<Interest> newEntities = actions.getInterests(lastServerId);
        // Saving is skipped when the pull is empty, so a sync with nothing new writes nothing.
        if(!newEntities.isEmpty())
            saveEntities(newEntities);
    }

    @Override
    public void addChange(Long id) {
        changes.add(id);
    }
}
