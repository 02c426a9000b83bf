/*
 * Holds names and paths shared by the C-More apps. These cover the account type, package names,
 * the AccountManager user-data keys and intent extra names used by AccountHelper, and enums for
 * service and field types. Helpers build storage folder paths, each derived from getRootFolder.
 */
package csir.cmore.lib;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.TimeZone;

/**
 * Constants related to the C-More platform.
 */
public class CmoreConstants {
    public static final String PREF_NOTIFY = "notificationSwitch";

    /**
     * Also used as the package name when AccountHelper launches the authenticator, and equal to
     * AUTHTOKEN_TYPE.
     */
    public static final String ACCOUNT_TYPE = "csir.cmore.sync";
    public static final String PACKAGE_TRACK = "csir.cmore.track";
    public static final String PACKAGE_CCHAT = "csir.cmore.chat";
    public static final String PACKAGE_CSHOT = "csir.cmore.shot";
    public static final String PACKAGE_CSAW = "csir.cmore.saw";
    public static final String PACKAGE_CSCOPE = "csir.cmore.scope";

    public static final String KEY_TARGET_ID = "targetId";
    public static final String KEY_TARGET_TYPE = "targetType";
    /**
     * Key of the comma-separated tag list that AccountHelper appends to and edits.
     */
    public static final String KEY_NOTIFICATION_TAGS = "notifyGroup";

    public static final String KEY_SERVER_ADDRESS = "serverAddress";


    public static final String KEY_USERNAME = "username";
    public static final String KEY_FIRST_NAME = "firstName";
    public static final String KEY_LAST_NAME = "lastName";
    public static final String KEY_SHARE_GROUP_IDS = "shareGroupIds";
    public static final String KEY_SHARE_GROUP_NAMES = "shareGroupNames";

    public static final String KEY_ACTIVE_SHARE_GROUP_NAME = "shareGroupName";
    public static final String KEY_ACTIVE_SHARE_GROUP_ID = "shareGroupID";

    public static final String KEY_USER_ID = "userId";
    public static final String KEY_USER_CLIENT_ID = "userClientId";

    public static final String KEY_TOKEN_COUNTER = "tokenCounter";

    public static final String KEY_DATA_ACCESS_CHANGE = "dataAccessChange";
    public static final String KEY_DATA_ACCESS_CHANGE_MESSAGE = "dataAccessChangeMessage";

    public static final String ACTION_SYNC_STATUS = "SyncStatus";

    public static final String KEY_GCM_REG_ID = "gcmRegId";

    public static final String KEY_SYNC_REQUESTED = "SyncRequested";

    /**
     * Local time without a zone; getDateFormat appends a whole-hour offset.
     */
    public static final String LOCAL_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public static final String DISPLAY_DATE_FORMAT = "yyyy-MM-dd HH:mm";
    private static String getDateFormat() {

        // Integer division keeps whole hours of the raw offset and ignores daylight saving:
        // 7200000 ms gives 2 and a pattern ending "+2". Negative offsets carry their own minus
        // sign, e.g. "-5", and a 5.5 hour offset truncates to 5.
        Integer timeZoneOffset = TimeZone.getDefault().getRawOffset() / 1000 / 60 / 60;
        if (timeZoneOffset >= 0) {
            return LOCAL_DATE_FORMAT + "+" + timeZoneOffset.toString();
        } else {
            return LOCAL_DATE_FORMAT + timeZoneOffset.toString();
        }
    }

    //Authtoken type
    public static final String AUTHTOKEN_TYPE = "csir.cmore.sync";

    public static final String AUTHENTICATOR_ACTIVITY = "csir.cmore.sync.authenticator.AuthenticatorActivity";

    /**
     * Same strings as KEY_USERNAME and KEY_SERVER_ADDRESS, used here as intent extra names.
     */
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_SERVER_ADDRESS = "serverAddress";

    public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
    public enum ClientServiceType {
        Tracking,
        Notification,
        RemoteWipe
    }

    public enum TagFieldDataType {
        _invalid,
        String,
        Text,
        Number,
        DateTime,
        Duration,
        Date,
        Boolean,
        Lookup,
        Media,
        Message,
        FixedLookup,
        DynamicLookup
    }

    //Get the appropriate folder locations
    public static String getRootFolder(Context context) {
        String path = null;
        // Without a context, builds the app-specific path under external storage for the sync
        // package. With one, uses the calling app's own external files directory, which is null
        // when external storage is unavailable, leaving the result null.
        if (context == null) {


            String sdcard = Environment.getExternalStorageDirectory().getPath();
            if (!TextUtils.isEmpty(sdcard)) {
                path = sdcard + File.separator + "Android" + File.separator + "data" + File.separator + ACCOUNT_TYPE + File.separator + "files";
            }

        } else {

            File f =  context.getExternalFilesDir(null);
            if(f != null) path = f.getPath();



        }


        return path ;
    }


    public static String getWatchFolder(Context context) {


        String result = null;

        String root = getRootFolder(context);

        // A null or empty root gives null instead of a relative path.
        if(!TextUtils.isEmpty(root)) {
            result = root + File.separator + "watch";
        }


        return result;


    }

    public static String getImageFolder(Context context) {
        // Appends directly, without the empty-root check that getWatchFolder makes; the media and
        // chat folders follow the same pattern.
        return getRootFolder(context) + File.separator + "imageCache";
    }

    public static String getMediaFolder(Context context) {
        return getRootFolder(context) + File.separator + "mediaCache";
    }

    public static String getChatFolder(Context context) {
        return getRootFolder(context) + File.separator + "chat";
    }

}
