/*
 * Stores message-step rows through BaseProvider, and before each insert or update copies the
 * current state name of the referenced step onto the matching incident. Both methods read
 * serverMessageId and stepId from the incoming values, then write the incident back under its
 * local id.
 */
package csir.cmore.sync.providers;

import android.content.ContentValues;
import android.net.Uri;

import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.Step;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.StepProcessor;
import csir.cmore.lib.providers.MessageStepContract;

public class MessageStepContentProvider extends BaseProvider<MessageStepContract>{

    public MessageStepContentProvider(){
        super(new MessageStepContract());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copy the step's current state name onto the linked incident
        try{
            // Runs before the row is stored, so the incident changes even if the insert later
            // fails; any exception here is only printed, and the insert still goes ahead.
            IncidentProcessor ip = new IncidentProcessor(getContext());
            StepProcessor sp = new StepProcessor(getContext());
            Incident i = ip.findByServerId(values.getAsLong("serverMessageId"));
            String stateName = ((Step)sp.findByServerId(values.getAsLong("stepId"))).getCurrentState(getContext()).getName();
            ContentValues cv = i.getContentValues();
            cv.put("currentState", stateName);
            ip.update(i.getId(), cv);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return super.insert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Same sync as in insert; selection is ignored, so only the incident named by
        // serverMessageId in values is changed.
        try{
            IncidentProcessor ip = new IncidentProcessor(getContext());
            StepProcessor sp = new StepProcessor(getContext());
            Incident i = ip.findByServerId(values.getAsLong("serverMessageId"));
            String stateName = ((Step)sp.findByServerId(values.getAsLong("stepId"))).getCurrentState(getContext()).getName();
            ContentValues cv = i.getContentValues();
            cv.put("currentState", stateName);
            ip.update(i.getId(), cv);
        }catch (Exception e){
            e.printStackTrace();
        }

        return super.update(uri, values, selection, selectionArgs);
    }
}
