/*
 * Pulls message steps newer than the latest stored server id and links each one to its incident's
 * local row through IncidentProcessor. No step is uploaded or deleted here. A pushed change
 * overwrites only a stored step that is still marked synchronised; an unknown step triggers
 * slimSyncAsync. slimSync runs only this processor's pull and asks for a full sync if it fails.
 */
package csir.cmore.lib.process;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import csir.cmore.lib.models.MessageStep;
import csir.cmore.lib.network.MessageStepActions;
import csir.cmore.lib.providers.MessageStepContract;

import java.util.List;

public class MessageStepProcessor extends BaseProcessor<MessageStepContract, MessageStep> {
    private final static String TAG = "MessageStepProcessor";

    public MessageStepProcessor(Context context) {
        super(new MessageStepContract(), MessageStep.class, context);
    }

    @Override
    public boolean updateServerReferences(MessageStep messageStep) {
        return false;
    }

    @Override
    public void updateLocalReferences(MessageStep messageStep) {
        // A step with no positive messageId takes the local id of the incident that has its server
        // message id, so the incident needs to be stored before the step is saved.
        if(messageStep.getMessageId() == null || messageStep.getMessageId() <= 0) {
            IncidentProcessor incidentProcessor = new IncidentProcessor(mContext);
            messageStep.setMessageId(incidentProcessor.getLocalId(messageStep.getServerMessageId()));
        }
    }

    @Override
    public void syncDeletes() {

    }

    @Override
    public synchronized void syncUpdates() throws Exception {
        MessageStepActions actions = new MessageStepActions(mContext);
        long lastServerId = getLatestServerId();
        List<MessageStep> newEntities = actions.getMessageSteps(lastServerId);
        // When the pull is empty, both saving and updateIncidents are skipped.
        if(!newEntities.isEmpty()) {
            saveEntities(newEntities);
            updateIncidents(newEntities);
        }
    }

    public void updateIncidents(List<MessageStep> newEntities) {
    }

    @Override
    public void addChange(Long serverId) {
        Log.d(TAG, "Updating incident with serverId: " + serverId);
        MessageStep localEntity = findByServerId(serverId);
        if(localEntity != null) {
            MessageStepActions actions = new MessageStepActions(mContext);
            MessageStep updatedEntity = actions.getMessageStep(serverId);
            updatedEntity.setSyncStatus("synchronised");
            updatedEntity.setId(localEntity.getId());
            switch (localEntity.getSyncStatus()) {
                case "synchronised": {
                    try {
                        saveEntity(updatedEntity, "synchronised");
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        Log.e(TAG, "Updating Failed for Incident with serverID: " + serverId);
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
        else
            slimSyncAsync();
    }

    @Override
    public synchronized void slimSync() {
        try {
            syncUpdates();
        } catch (Exception e) {
            Log.e(TAG, "Failed to store entity... requesting full sync...");
            e.printStackTrace();
            requestSync();
        }
    }
}
