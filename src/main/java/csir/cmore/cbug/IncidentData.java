/*
 * Static helpers that write incident and issue message rows through a ContentResolver and request
 * a sync for the incident authority. Each single-row operation appends the id to the contract's
 * content URI. insert marks new rows inserted and local, and discard marks a row discardIncident
 * instead of deleting it.
 */
package csir.cmore.cbug;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.IssueMessageContract;

public class IncidentData {

    /**
     * Resolves the account through AccountHelper and delegates to the account-based overload.
     */
    public static void syncNow(Context context, ContentResolver cr) {
        AccountHelper ah = new AccountHelper(context);
        syncNow(cr, ah.getAccount());
    }

    public static void syncNow(ContentResolver cr, Account account) {
        // A sync is requested only when none is already pending for this account and authority, so
        // repeated saves do not queue duplicate requests.
        if (!ContentResolver.isSyncPending(account, IncidentContract.INCIDENT_CONTRACT.AUTHORITY)) {
            ContentResolver.requestSync(account, IncidentContract.INCIDENT_CONTRACT.AUTHORITY, new Bundle());
        }
    }

    public static int deleteLocal(ContentResolver cr, long id) {
        Uri uri = Uri.parse(IncidentContract.INCIDENT_CONTRACT.CONTENT_URI + "/" + id);
        return cr.delete(uri, null, null);
    }

    /**
     * Returns the URI of the new incident row.
     */
    public static Uri insert(ContentResolver cr, String description) {
        ContentValues values = new ContentValues();
        values.put("syncStatus","inserted");
        values.put("description",  description);
        values.put("local", true);
        return cr.insert(IncidentContract.INCIDENT_CONTRACT.CONTENT_URI, values);
    }

    public static int update(ContentResolver cr, long id, ContentValues values) {
        Uri uri = Uri.parse(IncidentContract.INCIDENT_CONTRACT.CONTENT_URI + "/" + id);
        return cr.update(uri, values, null, null);
    }

    /**
     * The row is kept and only its syncStatus changes; the returned count is the number of rows
     * updated.
     */
    public static int discard(ContentResolver cr, long id) {
        ContentValues values = new ContentValues();
        values.put("syncStatus", "discardIncident");
        Uri uri = Uri.parse(IncidentContract.INCIDENT_CONTRACT.CONTENT_URI + "/" + id);
        return cr.update(uri, values, null, null);
    }

    public static Uri insertIssueMessage(ContentResolver cr, Long messsageId) {
        ContentValues values = new ContentValues();
        values.put("messageId",messsageId);

        return cr.insert(IssueMessageContract.ISSUE_MESSAGE_CONTRACT.CONTENT_URI, values);
    }

    /**
     * Overwrites only the columns present in values and returns the number of rows updated.
     */
    public static int updateIssueMessage(ContentResolver cr, long id, ContentValues values) {
        Uri uri = Uri.parse(IssueMessageContract.ISSUE_MESSAGE_CONTRACT.CONTENT_URI + "/" + id);
        return cr.update(uri, values, null, null);
    }

    public static int deleteLocalIssueMessage(ContentResolver cr, long id) {
        Uri uri = Uri.parse(IssueMessageContract.ISSUE_MESSAGE_CONTRACT.CONTENT_URI + "/" + id);
        return cr.delete(uri, null, null);
    }
}
