package csir.cmore.sync.providers;

import android.content.ContentValues;
import android.net.Uri;

import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.IssueMessageContract;

/**
 * Content provider for incidents, as BaseProvider. The issue messages show incident columns, so an
 * update notifies their URI too.
 */
public class IncidentContentProvider extends BaseProvider<IncidentContract>{

    public IncidentContentProvider(){
        super(new IncidentContract());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = super.update(uri, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(IssueMessageContract.ISSUE_MESSAGE_CONTRACT.CONTENT_URI, null);
        return count;
    }
}
