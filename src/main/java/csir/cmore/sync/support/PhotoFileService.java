package csir.cmore.sync.support;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.FileObserver;
import android.os.IBinder;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.models.BaseCmoreEntity;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.network.IncidentActions;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.providers.IncidentContract;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Uploads the photos that ObservationActivity moves into the watch folder, at start and whenever
 * one arrives. Each photo goes back to the media folder and becomes a local "Picture Event"
 * incident, which is posted as a new incident (syncStatus "uploadPicture") and then gets the photo
 * posted as its picture ("uploaded"). Pictures whose post failed are tried again on the next run.
 */
public class PhotoFileService extends Service {

    private FileObserver mObserver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mObserver == null) {
            File folder = new File(CmoreConstants.getWatchFolder(this));
            folder.mkdirs();
            mObserver = new FileObserver(folder.getPath(), FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
                @Override
                public void onEvent(int event, String path) {
                    upload();
                }
            };
            mObserver.startWatching();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        }).start();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mObserver.stopWatching();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private synchronized void upload() {
        IncidentProcessor incidentProcessor = new IncidentProcessor(this);
        IncidentActions actions = new IncidentActions(this);
        String groupId = new AccountHelper(this).getActiveShareGroupId();
        List<Incident> incidents = new ArrayList<>();
        for (File photo : new File(CmoreConstants.getWatchFolder(this)).listFiles()) {
            File moved = new File(CmoreConstants.getMediaFolder(this), photo.getName());
            if (!photo.renameTo(moved))
                continue;
            ContentValues values = new ContentValues();
            values.put("syncStatus", "inserted");
            values.put("local", true);
            values.put("description", "Picture Event");
            values.put("picUrl", Uri.fromFile(moved).toString());
            values.put("ownerGroupId", groupId);
            values.put("timestamp", new SimpleDateFormat(BaseCmoreEntity.DATE_FORMAT).format(new Date()));
            Uri uri = getContentResolver().insert(IncidentContract.INCIDENT_CONTRACT.CONTENT_URI, values);
            incidents.add(incidentProcessor.findById(ContentUris.parseId(uri)));
        }
        actions.postIncidents(incidents);
        for (Incident incident : incidentProcessor.getPictureUploads()) {
            try {
                if (actions.postImage(incident) != null)
                    incidentProcessor.updateUpload(incident.getId(), incident.getServerId());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
