/*
 * Opens the local SQLite database for the sync providers and hands all table setup to contract
 * objects. Each contract held in a static field runs its own onCreate when the database file is
 * first made, and its own onUpgrade when the stored version is below DATABASE_VERSION. The helper
 * holds no schema itself; it only decides which contracts run and in what order. getHelper hands
 * out one shared instance. SQLiteOpenHelper calls onCreate or onUpgrade lazily, the first time a
 * readable or writable database is requested.
 */
package csir.cmore.sync.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import csir.cmore.lib.providers.ChatContract;
import csir.cmore.lib.providers.ChatMessageContract;
import csir.cmore.lib.providers.ChatUserContract;
import csir.cmore.lib.providers.CommentContract;
import csir.cmore.lib.providers.GeoUserContract;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.InterestContract;
import csir.cmore.lib.providers.IssueMessageContract;
import csir.cmore.lib.providers.MessageStepContract;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.providers.NotificationContract;
import csir.cmore.lib.providers.ResourceContract;
import csir.cmore.lib.providers.StateContract;
import csir.cmore.lib.providers.StepContract;
import csir.cmore.lib.providers.TagContract;
import csir.cmore.lib.providers.TagDomainContract;
import csir.cmore.lib.providers.TagFieldContract;
import csir.cmore.lib.providers.TagFieldLookupContract;
import csir.cmore.lib.providers.TagShortContract;
import csir.cmore.lib.providers.TagValueContract;
import csir.cmore.lib.providers.UserContract;
import csir.cmore.lib.providers.WorkflowContract;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * File name inside the app's database directory; changing it makes a fresh empty database and
     * leaves the old file in place.
     */
    public static final String DATABASE_NAME = "cmoresync.db";

    /**
     * Schema version passed to SQLiteOpenHelper; raising it, say from 25 to 26, makes the next
     * open of an existing database call onUpgrade(db, 25, 26) once, not once per intermediate
     * step.
     */
    public static final int DATABASE_VERSION = 25;

    /**
     * Shared instance, built lazily by getHelper and kept for the life of the process.
     */
    private static DatabaseHelper instance;

    private Context mContext;

    public final static String TAG = "DatabaseHelper";

    /**
     * One contract object per table, shared by every helper instance; each supplies the create and
     * upgrade steps for its own table, so a new table needs a field here plus calls in both
     * onCreate and onUpgrade.
     */
    private static final IncidentContract INCIDENT_CONTRACT = new IncidentContract();
    private static final InterestContract INTEREST_CONTRACT = new InterestContract();
    private static final CommentContract COMMENT_CONTRACT = new CommentContract();
    private static final GeoUserContract GEO_USER_CONTRACT = new GeoUserContract();
    private static final MessageTagContract MESSAGE_TAG_CONTRACT = new MessageTagContract();
    private static final NotificationContract NOTIFICATION_CONTRACT = new NotificationContract();
    private static final TagDomainContract TAG_DOMAIN_CONTRACT = new TagDomainContract();
    private static final TagContract TAG_CONTRACT = new TagContract();
    private static final TagFieldContract TAG_FIELD_CONTRACT = new TagFieldContract();
    private static final TagFieldLookupContract TAG_FIELD_LOOKUP_CONTRACT = new TagFieldLookupContract();
    private static final TagValueContract TAG_VALUE_CONTRACT = new TagValueContract();
    private static final ChatContract CHAT_CONTRACT = new ChatContract();
    private static final ChatMessageContract CHAT_MESSAGE_CONTRACT = new ChatMessageContract();
    private static final UserContract USER_CONTRACT = new UserContract();
    private static final ChatUserContract CHAT_USER_CONTRACT = new ChatUserContract();
    private static final TagShortContract TAG_SHORT_CONTRACT = new TagShortContract();
    private static final WorkflowContract WORKFLOW_CONTRACT = new WorkflowContract();
    private static final StateContract STATE_CONTRACT = new StateContract();
    private static final StepContract STEP_CONTRACT = new StepContract();
    private static final MessageStepContract MESSAGE_STEP_CONTRACT = new MessageStepContract();
    private static final IssueMessageContract ISSUE_MESSAGE_CONTRACT = new IssueMessageContract();
    private static final ResourceContract RESOURCE_CONTRACT = new ResourceContract();

    /**
     * Only records name and version; the file is not opened or created until a database is first
     * requested.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }


    /**
     * Synchronized so two threads cannot both see null and build separate helpers; the context
     * from the first call is the one kept, and later arguments are ignored.
     */
    public static synchronized DatabaseHelper getHelper(Context context) {
        if (instance == null)
            instance = new DatabaseHelper(context);
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, on a fresh database, inside the transaction SQLiteOpenHelper opens around
        // onCreate; the 22 tables are built in this order, starting with the tag domain and tag
        // tables.
        TAG_DOMAIN_CONTRACT.onCreate(db);
        TAG_CONTRACT.onCreate(db);
        TAG_FIELD_CONTRACT.onCreate(db);
        MESSAGE_TAG_CONTRACT.onCreate(db);
        TAG_VALUE_CONTRACT.onCreate(db);
        TAG_FIELD_LOOKUP_CONTRACT.onCreate(db);
        INCIDENT_CONTRACT.onCreate(db);
        COMMENT_CONTRACT.onCreate(db);
        GEO_USER_CONTRACT.onCreate(db);
        INTEREST_CONTRACT.onCreate(db);
        NOTIFICATION_CONTRACT.onCreate(db);
        CHAT_CONTRACT.onCreate(db);
        CHAT_MESSAGE_CONTRACT.onCreate(db);
        USER_CONTRACT.onCreate(db);
        CHAT_USER_CONTRACT.onCreate(db);
        TAG_SHORT_CONTRACT.onCreate(db);
        WORKFLOW_CONTRACT.onCreate(db);
        STATE_CONTRACT.onCreate(db);
        STEP_CONTRACT.onCreate(db);
        MESSAGE_STEP_CONTRACT.onCreate(db);
        ISSUE_MESSAGE_CONTRACT.onCreate(db);
        RESOURCE_CONTRACT.onCreate(db);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only a move from exactly 10 to 11 touches the user table alone; any other pair, such as
        // 10 to 12 or 24 to 25, takes the else branch.
        if(oldVersion == 10 && newVersion == 11){
            USER_CONTRACT.onUpgrade(db, oldVersion, newVersion);
        }else{
            // Every contract receives the same old and new versions and decides for itself what to
            // change; this order differs from onCreate, with the tag domain near the end.
            NOTIFICATION_CONTRACT.onUpgrade(db, oldVersion, newVersion);
            INTEREST_CONTRACT.onUpgrade(db, oldVersion, newVersion);
            GEO_USER_CONTRACT.onUpgrade(db, oldVersion, newVersion);
            TAG_VALUE_CONTRACT.onUpgrade(db, oldVersion, newVersion);
            MESSAGE_TAG_CONTRACT.onUpgrade(db, oldVersion, newVersion);
            COMMENT_CONTRACT.onUpgrade(db, oldVersion, newVersion);
            INCIDENT_CONTRACT.onUpgrade(db, oldVersion, newVersion);
            TAG_FIELD_CONTRACT.onUpgrade(db, oldVersion, newVersion);
            TAG_FIELD_LOOKUP_CONTRACT.onUpgrade(db, oldVersion, newVersion);
            TAG_CONTRACT.onUpgrade(db, oldVersion, newVersion);
            TAG_DOMAIN_CONTRACT.onUpgrade(db, oldVersion, newVersion);
            USER_CONTRACT.onUpgrade(db, oldVersion, newVersion);
            CHAT_MESSAGE_CONTRACT.onUpgrade(db, oldVersion, newVersion);
            CHAT_CONTRACT.onUpgrade(db, oldVersion, newVersion);
            CHAT_USER_CONTRACT.onUpgrade(db, oldVersion, newVersion);
            TAG_SHORT_CONTRACT.onUpgrade(db, oldVersion, newVersion);
            WORKFLOW_CONTRACT.onUpgrade(db, oldVersion, newVersion);
            STATE_CONTRACT.onUpgrade(db, oldVersion, newVersion);
            STEP_CONTRACT.onUpgrade(db, oldVersion, newVersion);
            MESSAGE_STEP_CONTRACT.onUpgrade(db, oldVersion, newVersion);
            ISSUE_MESSAGE_CONTRACT.onUpgrade(db, oldVersion, newVersion);
            RESOURCE_CONTRACT.onUpgrade(db, oldVersion, newVersion);
        }
    }
}
