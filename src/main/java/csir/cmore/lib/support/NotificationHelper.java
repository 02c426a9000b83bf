/*
 * Posts Android status-bar notifications for general messages, track-service state, GPS,
 * permissions, SOS, new incidents, comments and chat messages. silentNotification,
 * sendNotification, sendSOSNotification, notifyEvents and notifyComments also store rows through
 * the notification content provider. Each status-bar post uses one of the fixed IDs, so a later
 * post with the same ID and tag replaces the earlier one. notifyEvents and notifyComments store a
 * row for every synced item, keep the last item from another user whose tags pass
 * areTagsNotifiable, and hand that item to notifyEvent. notifyEvent and notifyChat take tone and
 * vibration from the "notifyTone" and "notifyVibrate" preferences.
 */
package csir.cmore.lib.support;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.R;
import csir.cmore.lib.models.Chat;
import csir.cmore.lib.models.ChatMessage;
import csir.cmore.lib.models.Comment;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.Notification;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.NotificationProcessor;
import csir.cmore.lib.providers.NotificationContract;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationHelper {

    private static final String TAG = "NotificationHelper";

    /**
     * Fixed notification IDs. Posting again with the same ID and tag replaces the earlier
     * notification instead of adding another.
     */
    public static final int EVENT_ID = 2;
    public static final int NOTIFICATION_ID = 1;
    public static final int TRACK_SERVICE_ID = 3;
    public static final int GPS_PROVIDER_ID = 4;
    public static final int PERMISSION_ID = 5;
    public static final int SOS_ID = 6;
    public static final int CONN_NOTIFY_ID = 54;

    public static void silentNotification(final Context context,
                                           String message) {
        // Only stores a row for the in-app list. No status-bar notification is shown.
        Notification ntf = new Notification(message);

        ContentValues cv = ntf.getContentValues();
        ContentResolver cr = context.getContentResolver();
        cr.insert(NotificationContract.NOTIFICATION_CONTRACT.CONTENT_URI, cv);
    }

    public static void sendNotification(final Context context,
                                        final String cmoreTitle,
                                        final String message) {
        // Uses the shared NOTIFICATION_ID, so each general message replaces the previous one in
        // the status bar.
        sendNotification(context, cmoreTitle, message, NOTIFICATION_ID);
    }

    public static void clearNotification(final Context context,
                                         final int NOTIFY_ID) {
        String ns = Context.NOTIFICATION_SERVICE;
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

        // Cancels only an untagged notification with this ID. The chat notification posted under
        // the "chat" tag is not removed by this call.
        mNotificationManager.cancel(NOTIFY_ID);
    }

    public static void sendPlayServiceNotification(final Context context,
                                                   final String message,
                                                   PendingIntent resultPendingIntent) {
        String ns = Context.NOTIFICATION_SERVICE;
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.trackme_icon)
                        .setContentTitle("Cmore Track")
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message))
                        .setAutoCancel(false)
                        .setDefaults(NotificationCompat.DEFAULT_ALL);
        // Auto-cancel is off, so tapping leaves the notification visible until it is cancelled by
        // ID or replaced.
        mBuilder.setContentIntent(resultPendingIntent);
        // The two actions and the content tap all fire the same caller-supplied PendingIntent, so
        // the receiver cannot tell them apart by intent.
        mBuilder.addAction(android.R.drawable.ic_input_add, "update", resultPendingIntent);
        mBuilder.addAction(android.R.drawable.ic_media_play, "restart", resultPendingIntent);


        mNotificationManager.notify(TRACK_SERVICE_ID, mBuilder.build());
    }

    public static void sendGPSNotification(final Context context) {

        // Opens the system location settings, whether from a tap or from the Enable action.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                        0);

        String ns = Context.NOTIFICATION_SERVICE;
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.trackme_icon)
                        .setContentTitle("Cmore Track")
                        .setContentText("Track needs GPS to work as expected.")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText("Track needs GPS to work as expected."))
                        .setAutoCancel(false)
                        .setDefaults(NotificationCompat.DEFAULT_ALL);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.addAction(android.R.drawable.ic_input_add, "Enable", resultPendingIntent);
        mNotificationManager.notify(GPS_PROVIDER_ID, mBuilder.build());
    }


    public static void sendPermissionNotification(final Context context) {
        Intent i = new Intent("android.intent.action.MAIN");
        // Names an activity in another package by explicit class. FLAG_ACTIVITY_NEW_TASK lets it
        // start in its own task from a non-activity context.
        i.setClassName("csir.cmore.sync", "csir.cmore.sync.CmoreActivity");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        i,
                        0);

        String ns = Context.NOTIFICATION_SERVICE;
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.trackme_icon)
                        .setContentTitle("Cmore Track")
                        .setContentText("Track needs Permissions to work.")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText("Track needs Permissions to work."))
                        .setAutoCancel(false)
                        .setDefaults(NotificationCompat.DEFAULT_ALL);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.addAction(android.R.drawable.ic_input_add, "Enable", resultPendingIntent);
        // The Deprive action has no intent, so it is shown but pressing it fires nothing.
        mBuilder.addAction(android.R.drawable.ic_notification_clear_all, "Deprive", null);
        mNotificationManager.notify(PERMISSION_ID, mBuilder.build());
    }

    public static void sendNotification(final Context context,
                                        final String cmoreTitle,
                                        final String message,
                                        final Integer ID) {
        Intent i = new Intent("android.intent.action.MAIN");
        i.setClassName("csir.cmore.sync", "csir.cmore.sync.NotificationListActivity");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With request code 0 and flags 0, every call matches the same PendingIntent for this
        // component.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        i,
                        0);

        // The tone is only logged here. Sound, vibration and lights come from DEFAULT_ALL instead.
        Log.d(TAG, "PrefTone: " + PreferenceManager.getDefaultSharedPreferences(context).getString("notifyTone", ""));

        String ns = Context.NOTIFICATION_SERVICE;
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.cmore_logo_eye)
                        .setContentTitle("Cmore " + cmoreTitle)
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message))
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_ALL);
        mBuilder.setContentIntent(resultPendingIntent);
        // The status-bar notification is posted before the row is inserted, so it is already shown
        // if the insert throws.
        mNotificationManager.notify(ID, mBuilder.build());

        Notification ntf = new Notification(message);

        ContentValues cv = ntf.getContentValues();
        ContentResolver cr = context.getContentResolver();
        cr.insert(NotificationContract.NOTIFICATION_CONTRACT.CONTENT_URI, cv);
    }

    public static void sendSOSNotification(final Context context,
                                            final String message) {

        Intent i = new Intent("android.intent.action.MAIN");
        i.setClassName("csir.cmore.sync", "csir.cmore.sync.sos.SOSActivity");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        i,
                        0);

        String ns = Context.NOTIFICATION_SERVICE;
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.cmore_logo_eye)
                        .setContentTitle("SOS CMORE")
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message))
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(SOS_ID, mBuilder.build());

        Notification ntf = new Notification(message);

        ContentValues cv = ntf.getContentValues();
        ContentResolver cr = context.getContentResolver();
        cr.insert(NotificationContract.NOTIFICATION_CONTRACT.CONTENT_URI, cv);
    }


    public static void updateNotification(final Context context,
                                           final Long id, ContentValues cv) {

        ContentResolver cr = context.getContentResolver();
        // Changes only a row that has this _id and whose status is not "read", so rows already
        // read keep their values.
        cr.update(
                NotificationContract.NOTIFICATION_CONTRACT.CONTENT_URI,
                cv,
                "_id = ? AND status <> ?",
                new String[]{id.toString(), "read"});
    }

    public static boolean checkConnection(final Context context) {

        boolean conn = AccountHelper.isConnected(context, true);
        if (!conn) {
            // Toasts need a looper thread. Posting to the main looper lets background sync threads
            // call this method.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Cmore disconnected. Check Internet connection", Toast.LENGTH_LONG).show();
                }
            });
        }
        return conn;
    }

    public static void notifyEvent(final Context context,
                                    final Long eventId,
                                    String description,
                                    String incidentDescription,
                                    String displayname) {
        // A null description becomes empty so the count suffix can still be appended.
        if (description == null)
            description = "";

        NotificationProcessor ntfProcessor = new NotificationProcessor(context);
        int count = ntfProcessor.getUnseenCount();
        Intent i = new Intent("android.intent.action.MAIN");
        i.setClassName("csir.cmore.sync", "csir.cmore.saw.DetailPagerActivity");
        i.putExtra("ListIndex", eventId);

        // For example, 3 unseen rows turn "Flood" into "Flood (3 more)". A count of 0 or 1 adds
        // nothing.
        if (count > 1)
            description += (" (" + count + " more)");

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        (eventId.intValue() % Integer.MAX_VALUE),
                        i,
                        0);

        String ns = Context.NOTIFICATION_SERVICE;
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.cmore_logo_eye)
                        .setContentTitle(displayname)
                        .setContentText(description)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(description))
                        .setAutoCancel(true);


        String notifyTone = PreferenceManager.getDefaultSharedPreferences(context).getString("notifyTone", "");
        Boolean notifyVibrate = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifyVibrate", true);
        Log.d(TAG, "Trying to set the tone: " + notifyTone);
        Log.d(TAG, "Trying to set the vibrate: " + notifyVibrate);
        // An empty tone preference leaves no sound on this builder, since no defaults are set.
        // Otherwise the stored string is parsed as a sound URI.
        if (!TextUtils.isEmpty(notifyTone))
            mBuilder.setSound(Uri.parse(notifyTone));
        if (notifyVibrate)
            mBuilder.setVibrate(new long[]{1000, 1000});

        mBuilder.setContentIntent(resultPendingIntent);
        // Every event and comment alert shares EVENT_ID, so only the newest one stays visible.
        mNotificationManager.notify(EVENT_ID, mBuilder.build());
    }

    public static void notifyEvents(Context context, List<Incident> remoteEventsSync) {
        Incident lastNotifiableEvent = null;
        AccountHelper ah = new AccountHelper(context);
        // The tag list and the preference below are read once for the whole batch.
        List<String> tagNotificationList = ah.getTagNotificationList();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With "prefNotify" off, rows are still stored but no status-bar notification is posted.
        boolean callNotification = prefs.getBoolean("prefNotify", true);

        for (Incident incident : remoteEventsSync)
        {
            try {
                Notification ntf = new Notification(incident.getDescription(),
                        "csir.cmore.sync",
                        "csir.cmore.saw.DetailPagerActivity",
                        "ListIndex",
                        incident.getServerId(),
                        null,
                        incident.getDisplayname());

                ContentValues cv = ntf.getContentValues();
                ContentResolver cr = context.getContentResolver();
                // Every incident gets a stored row, including the user's own and those whose tags
                // are not notifiable.
                cr.insert(NotificationContract.NOTIFICATION_CONTRACT.CONTENT_URI, cv);

                // The user's own incidents never raise an alert. Among the rest, the last
                // notifiable one in list order wins.
                if (!incident.getUserId().equals(ah.getUserId()) && callNotification) {
                    JSONArray tags = incident.getTags();
                    if (areTagsNotifiable(tags, tagNotificationList))
                        lastNotifiableEvent = incident;
                }


            } catch (Exception e) {
                // A failure on one incident is printed and the loop moves on to the next.
                e.printStackTrace();
            }
        }

        // At most one status-bar notification is posted for the whole batch.
        if (lastNotifiableEvent != null)
            NotificationHelper.notifyEvent(context,
                    lastNotifiableEvent.getServerId(),
                    lastNotifiableEvent.getDescription(),
                    lastNotifiableEvent.getDescription(),
                    lastNotifiableEvent.getDisplayname());
    }

    /**
     * Works like notifyEvents, but a comment's tags come from its parent incident.
     */
    public static void notifyComments(Context context, List<Comment> remoteCommentsSync)
    {
        Comment lastNotifiableComment = null;
        AccountHelper ah = new AccountHelper(context);
        IncidentProcessor iProc = new IncidentProcessor(context);
        List<String> tagNotificationList = ah.getTagNotificationList();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean callNotification = prefs.getBoolean("prefNotify", true);

        for (Comment comment : remoteCommentsSync)
        {
            try {
                String commentText = "";
                if (comment.getDescription() != null)
                    commentText = comment.getDescription();
                // The media item type is appended to the text, so a comment with only media has
                // just the type as its text.
                if(comment.getMediaItem() != null)
                    commentText += comment.getMediaItemType();

                Notification ntf = new Notification(commentText,
                        "csir.cmore.sync",
                        "csir.cmore.saw.DetailPagerActivity",
                        "ListIndex",
                        comment.getServerRootId(),
                        null,
                        comment.getDisplayname());

                ContentValues cv = ntf.getContentValues();
                ContentResolver cr = context.getContentResolver();
                cr.insert(NotificationContract.NOTIFICATION_CONTRACT.CONTENT_URI, cv);

                if (!comment.getUserId().equals(ah.getUserId()) && callNotification) {
                    // The parent incident is found by the comment's root server ID, and its tags
                    // are loaded before they are read.
                    Incident inc = iProc.findByServerId(comment.getServerRootId());
                    inc.loadTags(context);
                    JSONArray tags = inc.getTags();
                    if (areTagsNotifiable(tags, tagNotificationList))
                        lastNotifiableComment = comment;
                }


            } catch (Exception e) {
                // Any exception, including one from the incident lookup, skips only this comment's
                // alert check. Its row is already stored by then.
                e.printStackTrace();
            }
        }

        if (lastNotifiableComment != null) {
            // The text is rebuilt the same way as in the loop, because only the Comment object was
            // kept.
            String commentText = "";
            if (lastNotifiableComment.getDescription() != null)
                commentText = lastNotifiableComment.getDescription();
            if(lastNotifiableComment.getMediaItem() != null)
                commentText += lastNotifiableComment.getMediaItemType();

            NotificationHelper.notifyEvent(context,
                    lastNotifiableComment.getServerRootId(),
                    commentText,
                    commentText,
                    lastNotifiableComment.getDisplayname());
        }
    }

    /**
     * Checks a JSON array of objects with "tagId" and "tag" keys against the list of tag IDs the
     * user wants alerts for.
     */
    public static boolean areTagsNotifiable(JSONArray tags, List<String> tagNotificationList)
    {
        // Starts false, so null or empty tags are never notifiable.
        boolean callNotification = false;
        if (tags != null && tags.length() != 0)
        {
            for (int i = 0; i < tags.length(); i++) {
                try {
                    String tagId = tags.getJSONObject(i).getString("tagId");
                    String tagName = tags.getJSONObject(i).getString("tag");
                    // A tag named "Issue" never matches, even if its ID is listed, and it resets
                    // the flag. The loop goes on, so a later listed tag still gives true. For
                    // example, [Issue "7", Road "9"] with list ["9"] gives true.
                    if (tagName.equals("Issue"))
                        callNotification = false;
                    else if (tagNotificationList != null && tagNotificationList.contains(tagId)) {
                        callNotification = true;
                        // The first listed tag ends the loop, so a later "Issue" tag cannot clear
                        // the result.
                        break;
                    }

                } catch (JSONException e) {
                    // An entry missing "tagId" or "tag" is skipped.
                    e.printStackTrace();
                }
            }
        }

        return callNotification;
    }

    public static void notifyChat(final Context context,
                                   final Chat chat,
                                   final ChatMessage message) {

        int iconId = R.drawable.chat_app_icon;
        String title = chat.getTitle();
        String text = message.getText();
        // For any chat type other than "Chat", the sender's display name prefixes the text, as in
        // "sender: hi". A null type counts as a plain chat.
        if (chat.getChatType() != null && !chat.getChatType().equals("Chat")) {
            String username = message.getDisplayName();
            if (username != null && !username.isEmpty())
                text = username + ": " + message.getText();
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (text == null) text = "";
        // A chat with no title is shown as "New Message".
        title = (title == null ? "New Message" : title);

        Intent i = new Intent("android.intent.action.MAIN");
        i.setClassName("csir.cmore.sync", "csir.cmore.chat.MessageListActivity");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The extras carry the chat's server and local IDs to the opened activity.
        i.putExtra("serverId", chat.getServerId());
        i.putExtra("_id", chat.getId());
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(iconId)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(text))
                        .setAutoCancel(true);

        String notifyTone = PreferenceManager.getDefaultSharedPreferences(context).getString("notifyTone", "");
        Boolean notifyVibrate = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifyVibrate", true);
        Log.d(TAG, "Trying to set the tone: " + notifyTone);
        Log.d(TAG, "Trying to set the vibrate: " + notifyVibrate);
        if (!TextUtils.isEmpty(notifyTone)) {
            File f = new File(notifyTone);
            // The file check only logs. The tone is set whether or not a file exists at that path.
            Log.d(TAG, "File Exists: " + f.exists());
            mBuilder.setSound(Uri.parse(notifyTone));
        }
        if (notifyVibrate)
            mBuilder.setVibrate(new long[]{1000, 1000});

        // The chat's server ID is the request code, so each chat gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras on reuse. The notification's tag and ID are the
        // same for every chat, so a new message from any chat replaces the last one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, chat.getServerId().intValue(), i, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        // Posted under the "chat" tag, so it keeps its own slot apart from the untagged
        // sendPlayServiceNotification.
        notificationManager.notify("chat", TRACK_SERVICE_ID, mBuilder.build());
    }
}
