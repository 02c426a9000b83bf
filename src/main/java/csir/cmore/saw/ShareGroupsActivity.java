/*
 * Shows a single-choice dialog of the account's share group names. Picking one stores that group's
 * id and name as active, starts an async user-client update, sets up tag notifications and
 * broadcasts a widget refresh. Then the activity finishes. Cancelling the dialog only finishes.
 * The widget broadcast is sent after the new group is stored.
 */
package csir.cmore.saw;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.providers.TagContract;
import csir.cmore.sync.R;
import csir.cmore.sync.network.UserClientActions;

import java.util.Arrays;
import java.util.List;

public class ShareGroupsActivity extends Activity {

    public String TAG = "ShareGroupActivity";

    private AccountHelper mAccount;
    private Context mContext;
    private static final TagContract TAG_CONTRACT = new TagContract();
    private static final String ACTION_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sharegroups);
        mAccount = new AccountHelper(this);
        mContext = getApplicationContext();

        // Names and ids are parallel arrays: the position picked in the dialog indexes idList. For
        // example, choosing the third name uses idList.get(2).
        List<String> nameList = Arrays.asList(new AccountHelper(getApplicationContext()).getShareGroupNames());
        final List<String> idList = Arrays.asList(new AccountHelper(getApplicationContext()).getShareGroupIds());
        CharSequence[] items = nameList.toArray(new CharSequence[nameList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select ShareGroup");
        builder.setCancelable(true);
        // If the active name is not in the list, indexOf gives -1 and no item starts checked.
        builder.setSingleChoiceItems(items, nameList.indexOf(new AccountHelper(getApplicationContext()).getActiveShareGroupName()), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                setActiveShareGroup(idList.get(item));
                updateWidget();
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog levelDialog = builder.create();

        levelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        levelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Transparent background, so only the dialog's own content is drawn.
        levelDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        levelDialog.show();
    }

    /**
     * Sends APPWIDGET_UPDATE directly to WidgetProvider with the ids of all its placed widgets, so
     * every instance redraws with the new group.
     */
    public void updateWidget() {
        Intent updateIntent = new Intent(this, WidgetProvider.class);
        updateIntent.setAction(ACTION_UPDATE);
        int[] ids = AppWidgetManager.getInstance(mContext).getAppWidgetIds(new ComponentName(mContext, WidgetProvider.class));
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(updateIntent);
    }

    public void setActiveShareGroup(String newActiveShareGroupId) {

        mAccount.setActiveShareGroupId(newActiveShareGroupId); // Activate the new Share Group

        // Getting the SG ID index in order to know what other details to activate.
        // We assume that the two arrays were created at the same time and thus the indices should match
        int index = Arrays.asList(mAccount.getShareGroupIds()).indexOf(newActiveShareGroupId);
        // Names are read by the same index as ids, which relies on the two arrays staying aligned.
        String sgName = mAccount.getShareGroupNames()[index]; // get the SG name at the index

        mAccount.setActiveShareGroupName(sgName);    // set the active SG name
        // update the user with a shareGroup change
        final UserClientActions uca = new UserClientActions(mContext);
        // Started without waiting for a result; the local change above is already saved.
        uca.updateUserClientAsync();

        Log.d(TAG, "Updating ShareGroup from Widget to " + sgName);
        configureNotificationTags();
    }

    /**
     * Clears the stored tag notifications, then reads every tag's serverId, ordered by tagDomainId
     * and then name. Only if the stored list is null or empty after the clear is each of those ids
     * added as a notification.
     */
    public void configureNotificationTags(){

        mAccount.clearTagNotifications();

        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(
                    TAG_CONTRACT.CONTENT_URI,
                    TAG_CONTRACT.PROJECTION,
                    null,
                    null,
                    "tagDomainId, name ASC");

            // Array sized to the row count; getPosition starts at 0 on the first moveToNext, so
            // each row fills its own slot.
            String[] entryValues = new String[cursor.getCount()];
            while (cursor.moveToNext()) { // Only get the serverId
                entryValues[cursor.getPosition()] = cursor.getString(cursor.getColumnIndex("serverId"));
            }

            List<String> tags = mAccount.getTagNotificationList();

            if (tags == null || tags.isEmpty())
                for (String tag : entryValues)
                    mAccount.addTagNotification(tag);
        } finally {
            // Runs even if the query or the reads throw, so the cursor is not left open.
            if (cursor != null)
                cursor.close();
        }
    }
}
