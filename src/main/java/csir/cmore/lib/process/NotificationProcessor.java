package csir.cmore.lib.process;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import csir.cmore.lib.models.BaseCmoreEntity;
import csir.cmore.lib.models.Notification;
import csir.cmore.lib.providers.NotificationContract;

import java.util.List;

/**
 * All of the sync hooks are empty, so notifications are never synchronised through this processor.
 * updateServerReferences always reports false.
 */
public class NotificationProcessor extends BaseProcessor {
    public NotificationProcessor(Context context) {
        super(new NotificationContract(), Notification.class, context);
    }

    @Override
    public boolean updateServerReferences(BaseCmoreEntity entity) {
        return false;
    }

    @Override
    public void updateLocalReferences(BaseCmoreEntity entity) {

    }

    @Override
    public void syncDeletes() {

    }

    @Override
    public void syncUpdates() {

    }

    @Override
    public void addChange(Long id) {

    }

    /**
     * Find unread notifications with the specified entityID.
     *
     * @param serverId The referenced entity ID.
     * @return The list of notifications.
     */
    public List<Notification> findUnreadNotificationsWithServerId(Long serverId) {
        // serverId must not be null. "status <> ?" matches every status other than exactly "read",
        // including "unseen".
        return getEntities(new String[]{serverId.toString(), "read"},
                JOIN_DISCRIMINATOR + "entity_id = ? AND status <> ?");
    }

    /**
     * Count the unseen notifications...
     *
     * @return The count.
     */
    public int getUnseenCount() {
        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = mContract.PROJECTION;

        // LIKE without wildcards acts as an equality test. In SQLite it ignores ASCII case, so
        // "Unseen" is counted too.
        String selection = "status LIKE ?";
        String[] selectionArgs = {"unseen"};

        Cursor c = mResolver.query(
                mContract.CONTENT_URI,  // The content URI of the notifications table
                projection,                       // The columns to return for each row
                selection,                    // Selection criteria
                selectionArgs,                     // Selection arguments
                null    // The sort order for the returned rows
        );
        try {
            // Only the row count is used. The cursor is closed in finally even on the return path.
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Get the unread notifications...
     *
     * @return The list of unread notifications.
     */
    public List<Notification> getUnreadNotifications() {
        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = mContract.PROJECTION;

        // NOT LIKE ignores ASCII case, so "READ" is excluded here. In
        // findUnreadNotificationsWithServerId, which uses "<>", "READ" is still treated as unread.
        String selection = "status NOT LIKE ?";
        String[] selectionArgs = {"read"};

        Cursor c = mResolver.query(
                mContract.CONTENT_URI,  // The content URI of the notifications table
                projection,                       // The columns to return for each row
                selection,                    // Selection criteria
                selectionArgs,                     // Selection arguments
                null    // The sort order for the returned rows
        );
        return getEntities(c);
    }

    /**
     * Do a quick update to make all the notification read.
     *
     * @return The number of results.
     */
    public int markAllAsRead() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", "read");
        // A null selection updates every row, including rows that are already read. The returned
        // count includes those rows.
        return mResolver.update(mContract.CONTENT_URI, contentValues, null, null);
    }
}
