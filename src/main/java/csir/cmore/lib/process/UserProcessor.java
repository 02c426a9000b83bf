/*
 * Downloads users newer than the latest stored server id and saves them; nothing here uploads or
 * deletes users or resolves references to other entities.
 */
package csir.cmore.lib.process;

import android.content.Context;

import csir.cmore.lib.models.User;
import csir.cmore.lib.network.UserActions;
import csir.cmore.lib.providers.UserContract;

import java.util.ArrayList;
import java.util.List;

public class UserProcessor extends BaseProcessor<UserContract, User> {
    private static final String TAG = UserProcessor.class.getSimpleName();

    /*
     *  Changes
     */
    private List<Long> changes = new ArrayList<>();

    protected UserProcessor() {
        super(new UserContract(), User.class, null);
    }

    public UserProcessor(Context context) {
        super(new UserContract(), User.class, context);
    }

    /**
     * Users reference no other entity, so there is nothing to resolve and the method always
     * returns true.
     */
    @Override
    public boolean updateServerReferences(User entity) {
        return true;
    }

    /**
     * The user's own local id is filled from its server id when missing, so a downloaded user
     * matches a row already stored.
     */
    @Override
    public void updateLocalReferences(User entity) {
        /* Id */
        if(entity.getId() == null ||
                entity.getId() <= 0) {
            entity.setId(getLocalId(entity.getServerId()));
        }
    }

    @Override
    public void syncDeletes() {
        return;
    }

    @Override
    public synchronized void syncUpdates() throws Exception {
        // Create instance of User Network Actions
        UserActions actions = new UserActions(mContext);

        // Fetch entities from server
        long lastServerId = getLatestServerId();
        List<User> newEntities = actions.getUsers(lastServerId);

        // An empty fetch skips the save call entirely.
        if (!newEntities.isEmpty()) {
            // Save Entities
            saveEntities(newEntities);
        }
    }

    /*
     *  Changes Functions
     */
    @Override
    public void addChange(Long id) {
        changes.add(id);
    }
}
