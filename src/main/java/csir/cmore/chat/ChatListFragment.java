/*
 * Shows the user's chats as a list ordered by most recent activity, read from the chat content
 * provider through a CursorLoader and bound to rows by a SimpleCursorAdapter with a custom
 * ViewBinder. onCreate checks the local account and sync setup, onCreateView builds the adapter
 * and starts loader 0, and onLoadFinished swaps each new cursor into the adapter. Typing in the
 * search box rewrites the shared constraint selection and restarts the same loader. A long press
 * stores the row's local id in mPressedId, which the archive, mark-read and delete actions then
 * act on. Icon bitmaps decoded during binding are tracked in photos so they can be recycled.
 */
package csir.cmore.chat;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Chat;
import csir.cmore.lib.process.ChatProcessor;
import csir.cmore.lib.providers.ChatContract;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.lib.support.TimeAgo;
import csir.cmore.sync.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>{
    /**
     * Passed to startActivityForResult when a chat is opened; onActivityResult does not check it.
     */
    public static final int CHAT_REQUEST_CODE = 1;
    private SimpleCursorAdapter mAdapter;
    /**
     * Supplies the AUTHORITY used for automatic sync and the CONTENT_URI the loader queries.
     */
    private static final ChatContract CHAT_CONTRACT = new ChatContract();
    /**
     * The binder and click handlers read columns by position (0 _id, 1 serverId, 6 groupType, 7
     * unread, 10 mediaItemId, 11 lastMessageState), so reordering this array changes what every
     * row shows.
     */
    public static String[] PROJECTION = { BaseColumns._ID, "serverId", "title", "timestamp", "lastChat", "thumbFilePath", "groupType", "unread", "groupAdminUserId", "created", "mediaItemId", "lastMessageState", "isMuted" };
    /**
     * Pairs with PROJECTION by position, so column 1 (serverId) is bound to the unread-count view
     * and column 11 to the sync-status icon.
     */
    private static int[] PROJECT_ONTO = { 0, R.id.unreadCount, R.id.chatname, R.id.lastactivity, R.id.message, R.id.list_icon, 1, 1, 1, 1, 1, R.id.synced};
    private static final int PREVIEW_MESSAGE_LENGTH = 30;
    private AccountHelper ah;
    private List<Bitmap> photos = new ArrayList<>();
    public static final String KEY_LIST_ID = "ListIndex";
    public static final String TAG = "ChatListFragment";
    /**
     * SQL selection handed to the loader; onQueryTextChange replaces it with a title filter each
     * time the search text changes.
     */
    private String constraint = "";
    private Helper helper;
    private FloatingActionButton mFab;
    /** The local id of the long-pressed chat, which the menu's actions act on. */
    private long mPressedId;


    public ChatListFragment() {
    }

    public static ChatListFragment newInstance() {
        return new ChatListFragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception from the account checks below shows a toast and closes the activity.
        AccountHelper ah = new AccountHelper(getActivity());
        try {
            if (!ah.isCmoreInstalled()) {
                getActivity().finish(); //Cmore is not installed so we have to finish the activity
            }else{
                // After creating the account the activity is closed rather than going on to the
                // sync setup.
                if(ah.getAccount()==null) { // Create account if it does not exist
                    ah.createAccount();
                    getActivity().finish();
                }else{
                    // Automatic sync is switched on only when it is currently off for the account
                    // and chat authority.
                    if(!ContentResolver.getSyncAutomatically(ah.getAccount(), CHAT_CONTRACT.AUTHORITY)){ // Enable Sync if it does not exist
                        Log.d(TAG, "Enabling Chat Sync");
                        ContentResolver.setSyncAutomatically(ah.getAccount(), CHAT_CONTRACT.AUTHORITY, true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Error reading local Cmore Account", Toast.LENGTH_LONG).show();
            //Close activity
            getActivity().finish();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list_main, container, false);
        ah = new AccountHelper(getContext());
        helper = new Helper(getContext());
        mFab = (FloatingActionButton) v.findViewById(R.id.fab);
        mFab.show(true);
        mFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addNewChat();
                    }
                }
        );
        setupChatData();
        return v;
    }
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Cursor cursor = mAdapter.getCursor();
        cursor.moveToPosition(position);
        // Column 6 is groupType; every type other than "Chat" opens without a history entry, so
        // leaving that screen drops it from the back stack.
        String chatType = cursor.getString(6);
        Intent intent = new Intent(getActivity(), MessageListActivity.class);
        if(!"Chat".equals(chatType)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
        // Both the server id (0 when the chat was never synchronized) and the local row id are
        // passed on.
        intent.putExtra("serverId", cursor.getLong(1));
        intent.putExtra("_id", cursor.getLong(0));
        startActivityForResult(intent, CHAT_REQUEST_CODE);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request and result codes are ignored; every returning activity just triggers a
        // redraw of the rows.
        mAdapter.notifyDataSetChanged();
    }
    private void setupChatData() {
        // mAdapter is only assigned further down, which is why onLoadFinished checks it for null.
        getLoaderManager().initLoader(0, null, this);
        // Frees bitmaps decoded for an earlier view before the new adapter starts decoding its
        // own.
        clearBitmaps();
        final ChatProcessor processor = new ChatProcessor(getActivity());
        mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_chat, null, PROJECTION, PROJECT_ONTO, 0);
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
                // Column 1 is bound to the unread-count view but the count itself comes from
                // column 7: 3 unread shows "3", while 0 hides the badge.
                if (aColumnIndex == 1) {
                    Integer unread = aCursor.getInt(7);
                    TextView rUnreadCount = (TextView)aView;
                    if(unread > 0){
                        rUnreadCount.setText(unread.toString());
                        rUnreadCount.setVisibility(View.VISIBLE);
                    }else{
                        rUnreadCount.setVisibility(View.GONE);
                    }
                    return true;
                }
                // An empty title falls through and returns false at the end, leaving the adapter
                // to bind the raw value itself.
                if (aColumnIndex == 2) {
                    String chatname = aCursor.getString(aColumnIndex);
                    if(!TextUtils.isEmpty(chatname)){
                        TextView chatnameView = (TextView) aView;
                        //Format data to title case
                        chatname = helper.toTitleCase(chatname);
                        //Set chat name
                        chatnameView.setText(chatname);
                        return true;
                    }
                }
                // The stored timestamp must match yyyy-MM-dd'T'HH:mm:ss; it is shown as a relative
                // time from TimeAgo, and a parse failure only prints the stack trace.
                if (aColumnIndex == 3) {
                    String lastactivity = aCursor.getString(aColumnIndex);
                    if(!TextUtils.isEmpty(lastactivity))
                    {
                        try {
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            Date date = format.parse(lastactivity);
                            TextView textView = (TextView)aView;
                            textView.setText(TimeAgo.getTimeAgo(date, getActivity()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                }
                if (aColumnIndex == 4) {
                    Long serverId = aCursor.getLong(1);
                    String lastMessage = aCursor.getString(aColumnIndex);
                    // A server id of 0 marks a chat that has not been synchronized, and that label
                    // replaces the last message text.
                    if(serverId== 0L){
                        lastMessage = "Not synchronized";
                    }
                    if(!TextUtils.isEmpty(lastMessage) || lastMessage!=null) {
                        TextView lastView = (TextView) aView;
                        lastView.setText(lastMessage);
                        return true;
                    }
                }
                // The icon is chosen in three cases: no file and no media item gives the default
                // icon; no file but a media item starts a download and shows the default
                // meanwhile; a file path is decoded and shown.
                if (aColumnIndex == 5) {
                    String filePath = aCursor.getString(aColumnIndex);
                    String groupType = aCursor.getString(6);
                    int imageResource = R.drawable.group_icon;
                    // A null or non-"Chat" group type gets the group icon.
                    if(groupType != null && groupType.equals("Chat")){
                        imageResource = R.drawable.user_icon;
                    }
                    ImageView imageView = (ImageView)aView;
                    // The bitmap currently shown is captured before the view is given a new image,
                    // so it can be released afterwards.
                    Bitmap oldPhoto = imageView.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) imageView.getDrawable()).getBitmap() : null;
                    if(filePath==null && (aCursor.getLong(10)==0L || aCursor.getString(10) == null)){
                        imageView.setImageResource(imageResource);
                    }else if(filePath==null){
                        Chat group = processor.findById(aCursor.getLong(0));
                        ChatData.downloadIconAsync(group, getActivity());
                        imageView.setImageResource(imageResource);
                    }else{
                        File imgFile = new File(filePath.replaceFirst("file:///", "/"));
                        try {
                            Bitmap photo = BitmapHelper.readBitmap(Uri.parse(imgFile.getAbsolutePath()), 70);
                            // Every decoded icon is kept so it can be recycled when its view is
                            // rebound or when clearBitmaps runs.
                            photos.add(photo);
                            imageView.setImageBitmap(photo);
                        } catch (Exception e) {
                            // Any decoding failure falls back to the default icon for the chat
                            // type.
                            imageView.setImageResource(imageResource);
                        }
                    }
                    // remove returns true only for bitmaps this binder decoded, so resource
                    // drawables are never recycled.
                    if (oldPhoto != null && photos.remove(oldPhoto)) {
                        oldPhoto.recycle();
                    }
                    return true;
                }
                // Column 11 (lastMessageState) drives the status icon; unsynchronized chats always
                // get the not-synced icon regardless of state.
                if (aColumnIndex == 11) {
                    Long serverId = aCursor.getLong(1);
                    ImageView rSyncedView = (ImageView)aView;
                    rSyncedView.setVisibility(View.VISIBLE);
                    if(serverId== 0L){
                        rSyncedView.setImageResource(R.drawable.notsynced);
                    }else{
                        if(aCursor.getString(11) == null || aCursor.getString(11).isEmpty()){
                            // INVISIBLE rather than GONE keeps the icon's space in the row layout.
                            rSyncedView.setVisibility(View.INVISIBLE);
                            rSyncedView.setImageResource(0);
                        }else if(aCursor.getString(11).equals("Delivered")){
                            rSyncedView.setImageResource(R.drawable.status_delivered);
                        }else if(aCursor.getString(11).equals("Read")){
                            rSyncedView.setImageResource(R.drawable.status_read);
                        }else if(aCursor.getString(11).equals("Uploaded")){
                            rSyncedView.setImageResource(R.drawable.status_uploded);
                        }else if(aCursor.getString(11).equals("Created")){
                            rSyncedView.setImageResource(R.drawable.status_created);
                        }else{
                            rSyncedView.setVisibility(View.INVISIBLE);
                        }
                    }
                    return true;
                }
                // Returning false for every other column lets SimpleCursorAdapter apply its
                // default binding.
                return false;
            }
        });
        setListAdapter(mAdapter);
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(),
                CHAT_CONTRACT.CONTENT_URI, PROJECTION, constraint, null, "timestamp DESC");
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mAdapter != null)
            mAdapter.changeCursor(cursor);
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the cursor so the adapter no longer reads from data the loader is discarding.
        mAdapter.changeCursor(null);
    }
    /**
     * Recycles every tracked bitmap, empties the list and asks for a garbage collection.
     */
    public void clearBitmaps(){
        for(Bitmap bitmap : photos){
            bitmap.recycle();
        }
        photos.clear();
        System.gc();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_add_chat:
                addNewChat();
                handled = true;
                break;
            case R.id.action_sync:
                // Starts a sync at once; the toast only reports that it was requested.
                ChatData.syncNow(getActivity());
                Toast.makeText(getActivity(), "Synchronizing", Toast.LENGTH_SHORT).show();
                handled = true;
                break;
            default:
                // Items not handled here go to the default handling.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
    @Override
    public void onActivityCreated(Bundle savedInstance){
        super.onActivityCreated(savedInstance);
        // Required for onCreateOptionsMenu to be called and the search box to appear.
        this.setHasOptionsMenu(true);
        //Set long click listener
        AdapterView.OnItemLongClickListener listener = new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
                Cursor cursor = mAdapter.getCursor();
                // The row id is read now: drawing the list moves the cursor before an action is chosen.
                cursor.moveToPosition(position);
                mPressedId = cursor.getLong(0);
                viewChatGroupActions();
                // Returning true consumes the long press, so the normal click does not also open
                // the chat.
                return true;
            }
        };
        this.getListView().setOnItemLongClickListener(listener);
    }
    private void addNewChat(){
        final CharSequence[] options = { "New Chat", "New Group Chat", "Cancel" };
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Choices are matched by label, so these strings must stay equal to the entries in
                // options.
                if (options[item].equals("New Chat")) {
                    startActivity(new Intent(getActivity(), UserListActivity.class));
                } else if (options[item].equals("New Group Chat")) {
                    startActivity(new Intent(getActivity(), CreateGroupChatActivity.class));
                } else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_list_chats, menu);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = null;
        try {
            // The SearchView takes the action bar's themed context, using the AppCompat action bar
            // when the activity is an AppCompatActivity.
            searchView = new SearchView(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext());
        }catch (ClassCastException e){
            // Non-AppCompat activities throw on the cast and use the platform action bar instead.
            searchView = new SearchView(getActivity().getActionBar().getThemedContext());
        }
        // Collapse-action-view lets the menu icon expand into the search field.
        MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(searchItem, searchView);
        if (searchView != null) {
            // Search configuration comes from the hosting activity's searchable metadata.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Ignore, we handle the onQueryTextChange
                    return false;
                }
                @Override
                public boolean onQueryTextChange(String constraint) {
                    StringBuilder where = new StringBuilder();
                    // Escape LIKE wildcards and single quotes in the typed text
                    String newText = constraint != null ? constraint.toString().replace("^", "^^").replace("%", "^%").replace("_", "^_").replace("'", "''") : null;
                    where.append("title LIKE '%" + newText + "%' ESCAPE '^'");
                    // Typing "a_b" stores "title LIKE '%a^_b%' ESCAPE '^'". onCreateLoader passes
                    // this string as the selection when the list's loader restarts.
                    ChatListFragment.this.constraint = where.toString();
                    // Restarting loader 0 makes onCreateLoader build a new query with the updated
                    // selection.
                    getLoaderManager().restartLoader(0, null, ChatListFragment.this);
                    return true;
                }
            });
        }
    }
    /**
     * Create an alert dialog for a list of possible options for group actions
     */
    public void viewChatGroupActions(){
        // The dialog reports the tapped index, so the checks below rely on this order: 0 archive,
        // 1 mark as read, 2 delete locally.
        final CharSequence[] items = { "Archive chat group", "Mark as read", "Delete locally"};
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Only local deletion works offline; archive and mark-as-read stop here with a
                // no-connection alert when there is no network.
                if(item!=2 && !helper.isConnected(getContext())){
                    helper.alertNoConnection();
                    return;
                }
                if (item == 0) {
                    archiveChatGroup();
                    Toast.makeText(getActivity(), "Archived", Toast.LENGTH_SHORT).show();
                } else if (item == 1) {
                    markAsRead();
                    Toast.makeText(getActivity(), "Mark as read", Toast.LENGTH_SHORT).show();
                } else if (item == 2) {
                    deleteLocalChatGroup();
                    Toast.makeText(getActivity(), "Deleted", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Update the action of the selected group to Archive and sync
     */
    public void archiveChatGroup(){
        // Sets an "Archive" action and a syncStatus of "change" on the local row, then starts a
        // sync right away instead of waiting for the automatic one.
        ContentValues values = new ContentValues();
        values.put("action", "Archive");
        values.put("syncStatus", "change");
        ChatData.update(getActivity().getContentResolver(), mPressedId, values);
        ChatData.syncNow(getContext());
    }
    public void deleteLocalChatGroup(){
        // Deletes only the local record of the long-pressed chat; no server request is made here.
        ChatData.deleteLocal(getActivity().getContentResolver(), mPressedId);
    }
    public void markAsRead(){
        // As opening the chat does: acknowledged on the server, and its unread count back to 0.
        ChatProcessor processor = new ChatProcessor(getContext());
        // findById takes the local _id saved at the long press and gives the ChatProcessor the
        // Chat record it acknowledges.
        processor.ProcessAckAsync(processor.findById(mPressedId));
    }
}
