/*
 * Feeds a chat message list from a cursor, showing only the newest rows up to a growing limit.
 * getCount caps the visible rows at MAX_COUNT, and bindView shifts each list position by the
 * number of rows held back, so the window always ends at the cursor's last row.
 * extendCountCapacity widens the window by up to 20 rows, and isHistoryLoadingRequired reports
 * whether rows are still hidden. Each row inflates one layout that holds notification, sent and
 * received cards. bindView shows the card for the row's type, hides the others, and fills in the
 * text, a relative time and a delivery-status icon.
 */
package csir.cmore.chat;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.providers.ChatMessageContract;
import csir.cmore.lib.support.TimeAgo;
import csir.cmore.sync.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageListAdapter extends CursorAdapter {

    public static final String TAG = "MessageListAdapter";
    private static final ChatMessageContract CHAT_MESSAGE_CONTRACT = new ChatMessageContract();
    /**
     * Keeps the cursor given to the constructor; the other methods read through getCursor()
     * instead.
     */
    Cursor messageCursor;
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private AccountHelper ah;
    private Helper helper;
    private final String USER_TYPE_CHAT = "Chat";
    /**
     * Size of the visible window of newest messages; starts at 30 and is changed only by
     * extendCountCapacity.
     */
    private int MAX_COUNT = 30;

    public MessageListAdapter(Context context, Cursor c) {
        super(context, c, false /* no auto-requery */);
        mContext = context;
        ah = new AccountHelper(mContext);
        helper = new Helper(mContext);
        mLayoutInflater = LayoutInflater.from(context);
        messageCursor = c;
    }

    /**
     * True while the cursor holds more rows than the window shows, e.g. 45 rows against a limit of
     * 30. Expects a non-null cursor.
     */
    public boolean isHistoryLoadingRequired() {
        return getCursor().getCount() > MAX_COUNT;
    }

    @Override
    public int getCount() {
        if (getCursor() != null) {
            int original = getCursor().getCount();
            // Returns the smaller of the cursor size and the limit: 12 rows shows 12 and 50 rows
            // shows 30. With no cursor the list is empty.
            return (MAX_COUNT > original) ? original : MAX_COUNT;
        }
        return 0;
    }

    public int extendCountCapacity() {
        // Adds 20 rows if at least that many are still hidden, else only the remainder. With 45
        // rows and a limit of 30, 30 + 20 exceeds 45, so 15 is added and the limit becomes 45.
        int numOfLoadingExtendedList = (MAX_COUNT + 20 <= getCursor().getCount()) ? 20 : (getCursor().getCount() - MAX_COUNT);
        MAX_COUNT += numOfLoadingExtendedList;
        // Rebinds the list so that getCount and the row offset in bindView use the new limit. The
        // returned value is the number of older rows just added.
        notifyDataSetChanged();
        return numOfLoadingExtendedList;
    }

    /**
     * Inner class used to hold references to the views in each row.
     */
    private static class ViewHolder {
        CardView layout;
        TextView messageView;
        TextView originView;
        ImageView syncView;
        TextView timeView;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The holder starts empty; bindView fills its fields on every bind because the visible
        // card depends on each row's type.
        ViewHolder holder = new ViewHolder();
        View v = mLayoutInflater.inflate(R.layout.message, parent, false);
        v.setTag(holder);

        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        // CursorAdapter moves the cursor to the list position before calling this, so the count of
        // hidden rows is added to reach the matching row in the newest window. With 50 rows and a
        // limit of 30, list position 0 reads cursor row 20 and position 29 reads row 49.
        cursor.moveToPosition(cursor.getPosition() + Math.max((cursor.getCount() - this.getCount()), 0));
        ViewHolder holder = (ViewHolder) v.getTag();
        // Columns are read by index, so these positions must match the column order of the
        // cursor's query; type decides which card is shown.
        String type = cursor.getString(11);
        String mMessage = cursor.getString(7);
        String mTimestamp = cursor.getString(8);
        String mSender = cursor.getString(6);
        Long mGroupID = cursor.getLong(4);
        Long groupLocalId = cursor.getLong(3);
        String status = cursor.getString(10);

        // Looks up the row's group in the chat table by its local _id to learn the group type,
        // which decides whether the sender name is shown. This query runs on every bind.
        String chatType = helper.getFromDb("chat", new String[]{"groupType"}, "_id", new String[]{groupLocalId.toString()}, mContext);

        holder.syncView = (ImageView) v.findViewById(R.id.sync_status);
        holder.originView = (TextView) v.findViewById(R.id.received_origin);


        // Every branch sets the visibility of all three cards, since a recycled view may still
        // show the card of its previous row.
        if (type.equals("notification")) {
            holder.messageView = (TextView) v.findViewById(R.id.notification_message_text);
            holder.timeView = (TextView) v.findViewById(R.id.notification_timestamp);
            holder.layout = (CardView) v.findViewById(R.id.message_notification);

            v.findViewById(R.id.notification_message_text).setVisibility(View.VISIBLE);
            // Notification rows show only their text; their timestamp stays hidden even though the
            // time is still written below.
            v.findViewById(R.id.notification_timestamp).setVisibility(View.GONE);
            v.findViewById(R.id.message_notification).setVisibility(View.VISIBLE);

            v.findViewById(R.id.sent_message_text).setVisibility(View.GONE);
            v.findViewById(R.id.sent_timestamp).setVisibility(View.GONE);
            v.findViewById(R.id.message_sent).setVisibility(View.GONE);
            holder.syncView.setVisibility(View.GONE);

            v.findViewById(R.id.received_message_text).setVisibility(View.GONE);
            v.findViewById(R.id.received_timestamp).setVisibility(View.GONE);
            v.findViewById(R.id.message_received).setVisibility(View.GONE);
            v.findViewById(R.id.received_origin).setVisibility(View.GONE);

        } else if (type.equals("sent")) {
            holder.messageView = (TextView) v.findViewById(R.id.sent_message_text);
            holder.timeView = (TextView) v.findViewById(R.id.sent_timestamp);
            holder.layout = (CardView) v.findViewById(R.id.message_sent);

            holder.syncView.setVisibility(View.VISIBLE);
            holder.syncView.setVisibility(View.VISIBLE);

            v.findViewById(R.id.sent_message_text).setVisibility(View.VISIBLE);
            v.findViewById(R.id.sent_timestamp).setVisibility(View.VISIBLE);
            v.findViewById(R.id.message_sent).setVisibility(View.VISIBLE);

            v.findViewById(R.id.notification_message_text).setVisibility(View.GONE);
            v.findViewById(R.id.notification_timestamp).setVisibility(View.GONE);
            v.findViewById(R.id.message_notification).setVisibility(View.GONE);

            v.findViewById(R.id.received_message_text).setVisibility(View.GONE);
            v.findViewById(R.id.received_timestamp).setVisibility(View.GONE);
            v.findViewById(R.id.message_received).setVisibility(View.GONE);
            v.findViewById(R.id.received_origin).setVisibility(View.GONE);

        } else {
            // Any type other than notification or sent, including unknown values, is drawn as a
            // received message.
            holder.messageView = (TextView) v.findViewById(R.id.received_message_text);
            holder.timeView = (TextView) v.findViewById(R.id.received_timestamp);
            holder.layout = (CardView) v.findViewById(R.id.message_received);
            holder.originView = (TextView) v.findViewById(R.id.received_origin);

            // In a group whose type is Chat the sender name is hidden; for any other or missing
            // group type it is shown.
            if (chatType != null && chatType.equals(USER_TYPE_CHAT)) {
                holder.originView.setVisibility(View.GONE);
            } else {
                holder.originView.setVisibility(View.VISIBLE);
            }

            v.findViewById(R.id.received_message_text).setVisibility(View.VISIBLE);
            v.findViewById(R.id.received_timestamp).setVisibility(View.VISIBLE);
            v.findViewById(R.id.message_received).setVisibility(View.VISIBLE);

            v.findViewById(R.id.notification_message_text).setVisibility(View.GONE);
            v.findViewById(R.id.notification_timestamp).setVisibility(View.GONE);
            v.findViewById(R.id.message_notification).setVisibility(View.GONE);

            v.findViewById(R.id.sent_message_text).setVisibility(View.GONE);
            v.findViewById(R.id.sent_timestamp).setVisibility(View.GONE);
            v.findViewById(R.id.message_sent).setVisibility(View.GONE);
            holder.syncView.setVisibility(View.GONE);
        }

        if (mMessage != null) {
            holder.messageView.setText(mMessage);
        }

        // Only received rows can reach this with a visible origin view, since the other branches
        // hide it.
        if (holder.originView.getVisibility() == View.VISIBLE) {
            holder.originView.setText(mSender);
        }

        // Cleared first so that a recycled row never keeps an earlier message's time when parsing
        // fails.
        holder.timeView.setText("");
        try {
            // The timestamp has no zone and is parsed in the device's default zone. If parsing
            // fails, the time view stays empty.
            Date mDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(mTimestamp);
            holder.timeView.setText(TimeAgo.getTimeAgo(mDate, mContext));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Runs for every row type and maps the status text to an icon. A null or unrecognised
        // status makes the icon invisible, which still reserves its space.
        if (status != null) {
            if (status.equals("Delivered")) {
                holder.syncView.setImageResource(R.drawable.status_delivered);
            } else if (status.equals("Read")) {
                holder.syncView.setImageResource(R.drawable.status_read);
            } else if (status.equals("Uploaded")) {
                holder.syncView.setImageResource(R.drawable.status_uploded);
            } else if (status.equals("Created")) {
                holder.syncView.setImageResource(R.drawable.status_created);
            } else {
                holder.syncView.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.syncView.setVisibility(View.INVISIBLE);
        }

        holder.layout.setVisibility(View.VISIBLE);
    }

    /**
     * Applies a status icon on the UI thread. The background step only unpacks its arguments,
     * which must be passed in this order: the image view, the status string and a Long id.
     * onPostExecute uses the same status-to-icon mapping as bindView and needs a non-null status;
     * the id is only passed through.
     */
    private class setMessageStatusAsync extends AsyncTask<Object, Void, Long> {
        private ImageView mSyncImage;
        private String mMessage;

        @Override
        protected Long doInBackground(Object... params) {
            mSyncImage = (ImageView) params[0];
            mMessage = (String) params[1];
            return (Long) params[2];
        }

        @Override
        protected void onPostExecute(Long mId) {
            if (mMessage.equals("Delivered")) {
                mSyncImage.setImageResource(R.drawable.status_delivered);
            } else if (mMessage.equals("Read")) {
                mSyncImage.setImageResource(R.drawable.status_read);
            } else if (mMessage.equals("Uploaded")) {
                mSyncImage.setImageResource(R.drawable.status_uploded);
            } else if (mMessage.equals("Created")) {
                mSyncImage.setImageResource(R.drawable.status_created);
            } else {
                mSyncImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Expects a non-null cursor with at least one row.
     */
    public Long getLastMessageId() {
        Cursor cursor = getCursor();
        // Reads column 1 at the cursor's last row, which holds the newest message.
        // It also moves the shared cursor's position.
        cursor.moveToPosition(cursor.getCount() - 1);
        return cursor.getLong(1);
    }
}
