/*
 * Stores the latest geo users reported by the server and purges rows whose timestamp is more than
 * a day old. Nothing is uploaded: updateServerReferences always returns true, and syncUpdates only
 * downloads and saves.
 */
package csir.cmore.lib.process;

import android.content.Context;

import csir.cmore.lib.models.GeoUser;
import csir.cmore.lib.network.GeoUserActions;
import csir.cmore.lib.providers.GeoUserContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GeoUserProcessor extends BaseProcessor<GeoUserContract, GeoUser> {
    private final static String TAG = "GeoUserProcessor";
    private List<Long> changes;
    protected GeoUserProcessor() {
        super(new GeoUserContract(), GeoUser.class, null);
        changes = new ArrayList<>();
    }

    public GeoUserProcessor(Context context) {
        super(new GeoUserContract(), GeoUser.class, context);
        changes = new ArrayList<>();
    }

    @Override
    public boolean updateServerReferences(GeoUser entity) {
        return true;
    }

    @Override
    public void updateLocalReferences(GeoUser entity) {
        // A downloaded user with no positive local id takes the id of the stored row that has the
        // same server id, so a repeat download updates that row.
        if(entity.getId() == null || entity.getId() <= 0)
            entity.setId(getLocalId(entity.getServerId()));
    }

    @Override
    public void syncDeletes() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.DATE, -1);
        String yesterday = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(c.getTime());
        mResolver.delete(mContract.CONTENT_URI, "timestamp" + " < ?", new String[]{yesterday});
    }

    @Override
    public synchronized void syncUpdates() throws Exception {
        GeoUserActions actions = new GeoUserActions(mContext);
        List<GeoUser> newEntities = actions.getLatest();
        saveEntities(newEntities);
    }

    @Override
    public void addChange(Long id) {
        changes.add(id);
    }
}
