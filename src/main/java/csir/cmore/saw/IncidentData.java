/*
 * Static helpers that read and change incident rows through the content provider and drive the
 * sync that pushes them to the server. Reads go through IncidentProcessor. Writes build an item
 * URI from the incident contract's content URI plus the row id, and most of them only set a
 * syncStatus value, leaving the server work to a later sync. syncNow starts that sync unless one
 * is already pending, then redraws the home-screen widget. syncRequired tells callers whether any
 * local table is still empty and so needs a first sync.
 */
package csir.cmore.saw;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.providers.BaseContract;
import csir.cmore.lib.providers.CommentContract;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.TagContract;
import csir.cmore.lib.providers.TagDomainContract;
import csir.cmore.lib.providers.TagFieldContract;
import csir.cmore.lib.providers.TagValueContract;

import java.util.ArrayList;
import java.util.List;

public class IncidentData {
    /**
     * Shared contract instance that supplies the authority used to check sync state and the
     * content URI that every item URI here is built from.
     */
    private static final IncidentContract INCIDENT_CONTRACT = new IncidentContract();

    public static boolean syncNow(Context mContext) {
        AccountHelper mAccountHelper = new AccountHelper(mContext);
        boolean synced = false;
        // A sync is requested only when none is pending for this account and authority, so
        // repeated taps don't queue extra syncs. The boolean result lets callers such as the list
        // fragment show a refresh spinner only for a real request.
        if (!ContentResolver.isSyncPending(mAccountHelper.getAccount(), INCIDENT_CONTRACT.AUTHORITY)) {
            IncidentProcessor processor = new IncidentProcessor(mContext);
            processor.requestSync();
            Toast.makeText(mContext, "Sync requested", Toast.LENGTH_SHORT).show();
            // The widget is redrawn straight after the request, not when the sync finishes.
            updateWidget(mContext);
            synced=true;
        } else {
            // if sync is pending, nothing happens
            Toast.makeText(mContext, "Sync requested...", Toast.LENGTH_SHORT).show();
        }
        return synced;
    }

    public static List<Incident> getIncidents(Context mContext) {
        IncidentProcessor processor = new IncidentProcessor(mContext);
        return processor.getAll();
    }

    public static Incident getIncident(Context mContext, Long id) {
        IncidentProcessor processor = new IncidentProcessor(mContext);
        return processor.findById(id);
    }

    public static int deleteLocal(ContentResolver content, long eventId) {
        // Example: for id 42 the URI is the content URI followed by "/42". The row is removed from
        // the local provider only and gets no sync marker, unlike delete below.
        Uri uri = Uri.parse(INCIDENT_CONTRACT.CONTENT_URI+"/"+eventId);
        return content.delete(uri, null, null);
    }

    public static int delete(ContentResolver content, long eventId) {
        // Rather than removing the row, this only sets syncStatus to "delete" so the sync can act
        // on it. The return is the provider's count of updated rows.
        ContentValues syncData = new ContentValues();
        syncData.put("syncStatus", "delete");
        Uri uri = Uri.parse(INCIDENT_CONTRACT.CONTENT_URI+"/"+eventId);
        return content.update(uri, syncData, null, null);
    }

    public static int discard(ContentResolver content, long eventId) {
        // Same pattern as delete, but with the "discardIncident" marker, so the sync sees a
        // distinct status.
        ContentValues syncData = new ContentValues();
        syncData.put("syncStatus", "discardIncident");
        Uri uri = Uri.parse(INCIDENT_CONTRACT.CONTENT_URI+"/"+eventId);
        return content.update(uri, syncData, null, null);
    }

    public static Uri insert(ContentResolver content, String title) {
        // New rows start as "inserted" and local, with the given text stored as the description.
        // The returned URI carries the new row id, which the list fragment parses from its last
        // path segment.
        ContentValues values = new ContentValues();
        values.put("syncStatus", "inserted");
        values.put("description", title);
        values.put("local", true);
        return content.insert(INCIDENT_CONTRACT.CONTENT_URI, values);
    }

    public static int update(ContentResolver content, long eventId, ContentValues values) {
        Uri uri = Uri.parse(INCIDENT_CONTRACT.CONTENT_URI+"/"+eventId);
        return content.update(uri, values, null, null);
    }

    /**
     * Sends an explicit APPWIDGET_UPDATE to WidgetProvider carrying the ids of all its placed
     * widgets, so every instance redraws. With no widgets placed, the id array is empty.
     */
    public static void updateWidget(Context mContext) {
        Intent intent = new Intent(mContext, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(mContext).getAppWidgetIds(new ComponentName(mContext, WidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        mContext.sendBroadcast(intent);

    }
    public static boolean syncRequired(Context mContext){
        // tablePopulated starts with one true per table and gains a false for each table found
        // empty. The final contains(false) is therefore true as soon as any one of the six tables
        // is empty.
        ArrayList<Boolean> tablePopulated = new ArrayList<>();
        ArrayList<BaseContract> tableContracts = new ArrayList<>();
        tableContracts.add(new IncidentContract());
        tableContracts.add(new CommentContract());
        tableContracts.add(new TagDomainContract());
        tableContracts.add(new TagContract());
        tableContracts.add(new TagFieldContract());
        tableContracts.add(new TagValueContract());
        for(int i=0;i<tableContracts.size();i++){tablePopulated.add(true);}
        Cursor row;
        for(int i=0;i<tableContracts.size();i++) {
            // Only the _id column is requested, since only the row count matters. A null cursor
            // counts as empty, and each non-null cursor is closed.
            row = mContext.getContentResolver().query(tableContracts.get(i).CONTENT_URI, new String[]{"_id"}, null, null, null);
            if(row==null || row.getCount()==0){
                tablePopulated.add(false);
                if(row!=null){
                    row.close();
                }
            }else{
                row.close();
            }
        }
        return tablePopulated.contains(false);
    }
}
