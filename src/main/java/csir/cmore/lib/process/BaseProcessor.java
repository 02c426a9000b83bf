/*
 * Stores entities of class E in one content-provider table, using the URI and projection of
 * contract T, and tracks each row's sync state in a syncStatus column. getUploads picks "upload"
 * rows, and updateUpload marks them "uploaded" with their server id. handleFinalSyncException
 * marks failed rows "networkProblem". getUpdates picks "change" rows that already have a server
 * id, and getDeleted and removeDeleted handle "delete" rows. saveEntities and saveEntity store
 * server data after subclasses adjust it in updateLocalReferences, and requestSync asks the
 * platform sync framework to run an adapter. mResolver must be set, either through a non-null
 * constructor context or through Initialise, before any query.
 */
package csir.cmore.lib.process;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.BaseCmoreEntity;
import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.providers.BaseContract;
import csir.cmore.lib.providers.ChatContract;
import csir.cmore.lib.providers.ChatMessageContract;
import csir.cmore.lib.providers.ChatUserContract;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.UserContract;
import csir.cmore.lib.support.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseProcessor<T extends BaseContract, E extends BaseCmoreEntity> {

    public static final String BENCHMARK = "Processor-BENCHMARKING";
    private static final String TAG = "BaseProcessor";

    protected Context mContext;
    protected ContentResolver mResolver;
    protected Session mSession;
    protected T mContract;
    protected Class<E> mEntityClass;
    /**
     * Prefix put before column names in the selections and sort orders of the lookup queries. The
     * default empty string leaves names such as _id and serverId bare.
     */
    final protected String JOIN_DISCRIMINATOR;

    /**
     * Package-private, so only code in this package can construct subclasses. It delegates with an
     * empty discriminator.
     */
    BaseProcessor(T contract, Class<E> type, Context context) {
        this(contract, type, context, "");
    }

    BaseProcessor(T contract, Class<E> type, Context context, String discriminator) {
        mContract = contract;
        mEntityClass = type;
        mContext = context;
        // A null context leaves mResolver null, so every query fails until Initialise supplies a
        // session.
        if (mContext != null)
            mResolver = mContext.getContentResolver();
        JOIN_DISCRIMINATOR = discriminator;
    }

    /**
     * Rebinds context and resolver to the session's context, replacing whatever the constructor
     * set.
     */
    protected void Initialise(Session session) {
        mSession = session;
        mContext = session.getContext();
        mResolver = mContext.getContentResolver();


    }

    /**
     * Runs the subclass's addChange on an AsyncTask background thread and returns at once. The
     * caller gets no signal when it finishes or fails.
     */
    public void addChangeAsync(final Long id) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                addChange(id);
                return null;
            }
        }.execute();
    }

    /**
     * Called on each entity just before saveEntities or saveEntity reads its content values, so
     * subclasses can rewrite fields there.
     */
    public abstract void updateLocalReferences(E entity);

    /**
     * Used as a filter in getUploads: returning false keeps the row out of the upload list while
     * leaving its syncStatus untouched, so the next scan considers it again.
     */
    public abstract boolean updateServerReferences(E entity);

    public List<E> getAll() {
        String[] projection = mContract.PROJECTION;
        Cursor c = mResolver.query(mContract.CONTENT_URI, projection, null, null, null);
        return getEntities(c);
    }

    public E findById(Long id) {
        // This passes a local row id, although getEntity names its parameter serverId. The value
        // is bound as a string argument.
        String selection = JOIN_DISCRIMINATOR + "_id = ?";
        return getEntity(id, selection);
    }

    public E findByServerId(Long serverId) {
        String selection = JOIN_DISCRIMINATOR + "serverId = ?";
        return getEntity(serverId, selection);
    }

    /**
     * Returns the first matching row as a new E, or null when nothing matches. E needs a
     * no-argument constructor for newInstance. Any failure there or in loadEntity is printed and
     * yields null.
     */
    protected E getEntity(Long serverId, String selection) {
        E entity = null;

        String[] projection = mContract.PROJECTION;
        String[] selectionArgs = {serverId.toString()};
        Cursor c = mResolver.query(mContract.CONTENT_URI, projection, selection,
                selectionArgs, null);
        try {
            if (c.moveToNext()) {
                entity = mEntityClass.newInstance();
                entity.loadEntity(c);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return entity;
    }

    public List<E> getEntities(String[] selectionArgs, String selection) {
        String[] projection = mContract.PROJECTION;
        Cursor c = mResolver.query(mContract.CONTENT_URI, projection, selection,
                selectionArgs, null);
        return getEntities(c);
    }

    /**
     * Consumes the cursor and closes it when done. A failure on one row stops the loop and returns
     * the entities loaded before it.
     */
    public List<E> getEntities(Cursor c) {
        List<E> entities = new ArrayList<>();

        try {
            while (c.moveToNext()) {
                E entity = mEntityClass.newInstance();

                entity.loadEntity(c);

                entities.add(entity);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return entities;
    }

    /**
     * Maps a server id to the local _id, returning 0 for a null id or no match. If several rows
     * share the server id, the sort picks the highest local id. The LIMIT 1 rides inside the
     * sort-order string, so it only takes effect if the provider appends the sort order to its
     * SQL.
     */
    public long getLocalId(Long serverId) {
        long id = 0;
        if (serverId == null) {
            return id;
        }

        String[] projection = {"_id"};

        String selection = JOIN_DISCRIMINATOR + "serverId = ?";
        String[] selectionArgs = {serverId.toString()};
        Cursor c = mResolver.query(mContract.CONTENT_URI, projection,
                selection, selectionArgs, JOIN_DISCRIMINATOR + "_id DESC LIMIT 1");
        try {
            if (c.moveToNext()) {
                id = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return id;
    }


    /**
     * Reverse of getLocalId: returns the server id of a local row, or 0 when the row is absent.
     * localId must be non-null.
     */
    public long getServerId(Long localId) {
        long id = 0;
        String[] projection = {"serverId"};
        String selection = JOIN_DISCRIMINATOR + "_id = ?";
        String[] selectionArgs = {localId.toString()};
        Cursor c = mResolver.query(mContract.CONTENT_URI, projection,
                selection, selectionArgs, JOIN_DISCRIMINATOR + "_id DESC LIMIT 1");
        try {
            if (c.moveToNext()) {
                id = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return id;
    }

    /**
     * Returns the highest stored serverId, or 0 for an empty table. The network fetch methods
     * switch to an unfiltered or fallback query when given 0.
     */
    public long getLatestServerId() {
        long serverId = 0;
        String[] projection = {"serverId"};
        Cursor c = mResolver.query(mContract.CONTENT_URI, projection, null,
                null, JOIN_DISCRIMINATOR + "serverId DESC LIMIT 1");
        try {
            if (c.moveToNext()) {
                serverId = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return serverId;
    }

    /**
     * Returns the smallest positive serverId. The serverId > 0 filter skips rows holding 0 or a
     * negative value, and the result is 0 when no row qualifies.
     */
    public long getFirstServerId() {
        long serverId = 0;
        String[] projection = {"serverId"};
        String selection = JOIN_DISCRIMINATOR + "serverId > 0";
        Cursor c = mResolver.query(mContract.CONTENT_URI, projection, selection,
                null, JOIN_DISCRIMINATOR + "serverId ASC LIMIT 1");
        try {
            if (c.moveToFirst()) {
                serverId = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return serverId;
    }

    public void saveEntities(List<E> newEntities, boolean firstSync) throws RemoteException, OperationApplicationException {
        ContentValues[] cValues;
        ArrayList<ContentValues> contentValues = new ArrayList<>();

        // Example: given entities with ids 5, null and null, where row 5 exists, row 5 is updated
        // in place and the other two go into one bulkInsert of two rows.
        for (E entity : newEntities) {

            updateLocalReferences(entity);
            ContentValues values = entity.getContentValues();
            // Server data is marked synchronised, so getUploads, getUpdates and getDeleted, which
            // select other statuses, skip it.
            values.put("syncStatus", "synchronised");

            int updated = 0;
            if (entity.getId() != null)
                updated = mResolver.update(mContract.CONTENT_URI, values, "_id = ?",
                        new String[]{entity.getId().toString()});

            // A positive id whose row no longer exists also lands here and is inserted.
            if (updated <= 0) { // Entity was not found locally therefore, bulk insert it
                contentValues.add(values);
            }

        }
        cValues = new ContentValues[contentValues.size()];
        cValues = contentValues.toArray(cValues);
        // Runs even for an empty list, so observers get notifyChange after every call.
        mResolver.bulkInsert(mContract.CONTENT_URI, cValues);
        mResolver.notifyChange(mContract.CONTENT_URI, null);

    }

    public void saveEntities(List<E> newEntities) throws RemoteException, OperationApplicationException {
        saveEntities(newEntities, false);
    }

    public void saveEntity(E newEntity, String syncStatus) throws RemoteException, OperationApplicationException {

        updateLocalReferences(newEntity);
        ContentValues values = newEntity.getContentValues();

        // A null syncStatus keeps whatever status getContentValues supplies.
        if (syncStatus != null) {
            values.put("syncStatus", syncStatus);
        }

        // An id of null or 0 means a new row, and the id parsed from the returned URI is written
        // back to the entity. Otherwise the row is updated, and if no row has that id nothing is
        // inserted.
        if (newEntity.getId() == null || newEntity.getId() == 0) {
            Uri uri = mResolver.insert(mContract.CONTENT_URI, values);
            newEntity.setId(ContentUris.parseId(uri));
        } else {
            mResolver.update(mContract.CONTENT_URI, values, "_id = ?",
                    new String[]{newEntity.getId().toString()});
        }
        mResolver.notifyChange(mContract.CONTENT_URI, null);
    }

    public List<E> getUploads() {

        E entity;
        List<E> entities = new ArrayList<>();

        String[] projection = mContract.PROJECTION;
        String selection = JOIN_DISCRIMINATOR + "syncStatus = ? ";
        String[] selectionArgs = {"upload"};
        Cursor c = mResolver.query(mContract.CONTENT_URI, projection, selection,
                selectionArgs, null);
        try {
            // The loop sits inside the try, so one bad row ends the scan and returns only the
            // entities gathered before it.
            while (c.moveToNext()) {
                entity = mEntityClass.newInstance();
                entity.loadEntity(c);

                if (updateServerReferences(entity)) {
                    entities.add(entity);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return entities;
    }

    /**
     * Stores the server's id and moves the row out of "upload", so getUploads will not return it
     * again. It returns the number of rows changed, and a null id throws when unboxed.
     */
    public int updateUpload(Long id, Long serverId) {

        ContentValues values = new ContentValues();
        values.put("syncStatus", "uploaded");
        values.put("serverId", serverId);

        return mResolver.update(mContract.CONTENT_URI, values, "_id = ?",
                new String[]{Long.toString(id)});
    }

    public int update(Long id, ContentValues values) {
        return mResolver.update(mContract.CONTENT_URI, values, "_id = ?",
                new String[]{Long.toString(id)});
    }

    /**
     * Marks the row "networkProblem". Since getUploads only selects "upload", the row is not
     * returned again until something resets its status.
     */
    public int handleFinalSyncException(Long id) {

        ContentValues values = new ContentValues();
        values.put("syncStatus", "networkProblem");

        return mResolver.update(mContract.CONTENT_URI, values, "_id = ?",
                new String[]{Long.toString(id)});
    }

    /**
     * Collects local and server id pairs for rows flagged "delete". The rows stay on the device
     * until removeDeleted removes them by local id.
     */
    public List<IdMap> getDeleted() {

        long id;
        long serverId;
        List<IdMap> deletes = new ArrayList<>();

        String[] projection = {"_id", "serverId"};
        String selection = JOIN_DISCRIMINATOR + "syncStatus = ?";
        String[] selectionArgs = {"delete"};
        Cursor c = mResolver.query(mContract.CONTENT_URI, projection,
                selection, selectionArgs, null);
        try {
            while (c.moveToNext()) {
                id = c.getLong(0);
                serverId = c.getLong(1);
                deletes.add(new IdMap(id, serverId));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return deletes;
    }

    /**
     * Deletes each local row by _id and sums the counts. A repeated id adds 0 the second time
     * because its row is already gone.
     */
    public int removeDeleted(List<Long> ids) {

        int count = 0;
        for (long id : ids) {
            int deleted = mResolver.delete(mContract.CONTENT_URI, "_id = ?",
                    new String[]{Long.toString(id)});
            count += deleted;
        }

        return count;
    }

    /**
     * A null serverId throws when unboxed for Long.toString.
     */
    public int deleteByServerId(Long serverId) {

        return mResolver.delete(mContract.CONTENT_URI, "serverId = ?",
                new String[]{Long.toString(serverId)});
    }

    public abstract void syncDeletes();

    public abstract void syncUpdates() throws Exception;


    protected Boolean isSlimSyncable() {
        return false;
    }

    public void slimSyncAsync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                slimSync();
                return null;
            }
        }.execute();
    }

    /**
     * Only requests a framework sync. The actual work runs later in whichever sync adapter
     * requestSync selects.
     */
    public void slimSync() {
        requestSync();
    }

    public List<E> getUpdates() {

        String[] projection = mContract.PROJECTION;
        // The serverId <> 0 test leaves out changed rows without a server id, so only rows the
        // server already knows are returned as updates.
        String selection = JOIN_DISCRIMINATOR + "syncStatus = ? AND " + JOIN_DISCRIMINATOR + "serverId <> 0";
        String[] selectionArgs = {"change"};
        Cursor c = mResolver.query(mContract.CONTENT_URI, projection, selection,
                selectionArgs, null);

        Log.d(TAG, "Number of entities to send: " + c.getCount());

        return getEntities(c);
    }

    /**
     * Picks an authority: this contract's own when a syncable adapter exists for it, the chat
     * authority for the chat message, chat user and user tables, and the incident authority for
     * everything else. Skipping when a sync is already pending avoids queuing duplicates.
     */
    public void requestSync() {
        AccountHelper ah = new AccountHelper(mContext);

        // These instances are built only to read their AUTHORITY values for the comparisons below.
        ChatMessageContract chatMessageContract = new ChatMessageContract();
        ChatUserContract chatUserContract = new ChatUserContract();
        UserContract userContract = new UserContract();

        // Request the sync from the content resolver
        if (isSyncable(ah.getAccount(), mContract.AUTHORITY)) {
            if (!ContentResolver.isSyncPending(ah.getAccount(), mContract.AUTHORITY)) {
                ContentResolver.requestSync(ah.getAccount(),
                        mContract.AUTHORITY, new Bundle());
            }
        } else if (mContract.AUTHORITY.equals(chatMessageContract.AUTHORITY) ||
                mContract.AUTHORITY.equals(chatUserContract.AUTHORITY) || mContract.AUTHORITY.equals(userContract.AUTHORITY)) {
            ChatContract chatContract = new ChatContract();

            if (!ContentResolver.isSyncPending(ah.getAccount(), chatContract.AUTHORITY)) {
                ContentResolver.requestSync(ah.getAccount(),
                        chatContract.AUTHORITY, new Bundle());
            }
        } else {
            IncidentContract incidentContract = new IncidentContract();
            if (!ContentResolver.isSyncPending(ah.getAccount(), incidentContract.AUTHORITY)) {
                ContentResolver.requestSync(ah.getAccount(),
                        incidentContract.AUTHORITY, new Bundle());
            }
        }

        if (!NotificationHelper.checkConnection(mContext)) {

        }
    }

    /**
     * Scans the registered sync adapters for one matching both the account type and the authority.
     * getIsSyncable is positive only when syncing is enabled for that pair, so 0 or a negative
     * "unknown" counts as not syncable. With no matching adapter the result is false.
     */
    private Boolean isSyncable(Account account, String authority) {
        SyncAdapterType[] types = ContentResolver.getSyncAdapterTypes();
        for (SyncAdapterType type : types) {
            if (account.type.equals(type.accountType)) {
                if (type.authority.equals(authority)) {
                    return ContentResolver.getIsSyncable(account, type.authority) > 0;
                }
            }
        }
        return false;
    }

    /**
     * Subclass hook that addChangeAsync runs off the calling thread.
     */
    public abstract void addChange(Long id);
}
