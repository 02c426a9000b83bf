/*
 * Shows the users from the user content provider, except the signed-in one, in a searchable list
 * and creates a chat with a tapped user. A CursorLoader queries the provider with the selection
 * held in constraint. The search box rewrites constraint and restarts the loader, and the
 * adapter's view binder draws names, affiliations and icons. Tapping a row asks for confirmation,
 * then creates the chat on the server off the main thread. MessageListActivity opens either right
 * away, when the chat is already stored locally, or when a CreatedChat broadcast reaches
 * ChatReceiver.
 */
package csir.cmore.chat;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.models.Chat;
import csir.cmore.lib.models.User;
import csir.cmore.lib.network.ChatActions;
import csir.cmore.lib.process.ChatProcessor;
import csir.cmore.lib.process.UserProcessor;
import csir.cmore.lib.providers.UserContract;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.sync.R;
import csir.cmore.sync.support.PendingSupportDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UserListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>  {

    private static final UserContract USER_CONTRACT = new UserContract();
    /**
     * Column order is relied on by every positional cursor read here: 0 _id, 1 serverId, 2
     * username, 3 organisation, 4 thumbFilePath, 5 iconId, 6 firstName, 7 lastName, 8 displayName.
     */
    public static String[] PROJECTION = { "_id", "serverId", "username", "organisation", "thumbFilePath", "iconId", "firstName", "lastName", "displayName" };
    /**
     * Paired element by element with PROJECTION, so both arrays must keep the same length and
     * order.
     */
    private static int PROJECT_ONTO[] = {0, R.id.serveruser, 1, R.id.organization, R.id.list_icon, 1, 0, 0, R.id.displayname};

    /**
     * constraint is the current SQL selection read by onCreateLoader; notMe keeps the base
     * exclusion that each search condition is appended to.
     */
    private String constraint, notMe;
    private ArrayList<String> users;
    private SimpleCursorAdapter mAdapter;
    private ContentResolver mResolver;

    private ChatReceiver mChatReciever;
    /**
     * Only broadcasts with this action reach ChatReceiver once it is registered in onCreateView.
     */
    public IntentFilter mAction = new IntentFilter("CreatedChat");
    public static final int CHAT_REQUEST_CODE = 1;
    public static final String USER_TYPE_CHAT = "Chat";

    public static final String TAG = "UserListFragment";

    private Context mContext;
    private Helper helper;
    private AccountHelper ah;
    private Long createChatServerId;
    private ChatActions chatActions;
    /**
     * Icon bitmaps decoded by the view binder are kept here so clearBitmaps can recycle them.
     */
    private List<Bitmap> photos = new ArrayList<Bitmap>();
    /**
     * Shown when the user confirms a new chat; dismissed on a failed create or by ChatReceiver.
     */
    private PendingSupportDialog wait = new PendingSupportDialog();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list_users, container, false);
        mContext = getActivity();
        mResolver = mContext.getContentResolver();
        ah = new AccountHelper(mContext);
        // Excludes the signed-in user by username; onQueryTextChange adds its condition to this.
        constraint = notMe = "username" + " <> '" + ah.getUsername() + "'";
        helper = new Helper(mContext);
        users = new ArrayList<>();
        // Needs mContext and constraint already set, because the loader and adapter built there
        // read them.
        setupUserData();


        chatActions  = new ChatActions(mContext);

        // Register receiver for chat creation broadcasts
        mChatReciever = new ChatReceiver();
        // Paired with the unregister in onDestroy; the receiver stays active between the two
        // calls.
        getActivity().registerReceiver(mChatReciever, mAction);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister chat creation receiver
        getActivity().unregisterReceiver(mChatReciever);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, final long id) {
        super.onListItemClick(l, v, position, id);

        // Position maps straight onto the adapter's cursor, so the column indexes below follow
        // PROJECTION.
        Cursor cursor = mAdapter.getCursor();
        cursor.moveToPosition(position);

        // serverId is the id sent to the server to create the chat, and the anonymous classes
        // below capture it.
        Long serverId = cursor.getLong(1);
        String photo = cursor.getString(4);
        String displayName = cursor.getString(8);
        String firstname = !cursor.isNull(5) ? cursor.getString(5) : "";
        String lastname = !cursor.isNull(6) ? cursor.getString(6) : "";
        String phonenumber = cursor.isNull(5) && cursor.isNull(6) ? cursor.getString(2) : "";

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        alertDialogBuilder.setTitle("Create new chat");
        // set dialog message
        alertDialogBuilder.setMessage("A new chat will be created with the user " + displayName)
                .setCancelable(false).setPositiveButton("yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Blocks further taps while the server call runs.
                wait.show(getFragmentManager(), "done");

                // The network call runs off the main thread; onPostExecute handles its result back
                // on the UI thread.
                new AsyncTask<Void, Void, Long>() {
                    @Override
                    protected Long doInBackground(Void... params) {
                        Long s_id = null;
                        try {
                            // Any exception is printed and leaves s_id null, which onPostExecute
                            // treats as failure.
                            s_id = chatActions.createChat(serverId);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return s_id;
                    }

                    @Override
                    protected void onPostExecute(Long s_id) {
                        // Runs before the attachment check, so a sync starts even if the fragment
                        // has left its activity.
                        ChatData.syncNow(mContext);
                        // Without an activity the code below could not start an intent or show a
                        // toast.
                        if (getActivity() == null) {
                            return;
                        }
                        // Check that the server returned a chat id.
                        if (s_id == null) {
                            wait.dismiss();
                            Toast.makeText(getContext(), "Failed to connect to server...", Toast.LENGTH_SHORT).show();
                        } else {

                                ChatProcessor chatProcessor = new ChatProcessor(mContext);
                                // Looks the new chat up in local storage by the server's id; it is
                                // null if it has not been stored locally yet.
                                Chat chat = chatProcessor.findByServerId(s_id);

                            // When the chat is not found, the wait dialog is left showing here,
                            // and ChatReceiver dismisses it on a CreatedChat broadcast.
                            if (chat != null) {
                                // Forward to message list activity.
                                Intent chatIntent = new Intent(getActivity(), MessageListActivity.class);
                                chatIntent.putExtra("serverId", s_id);
                                startActivity(chatIntent);

                                // Closes the user list so that going back from the chat skips it.
                                getActivity().finish();
                            }
                            Toast.makeText(getContext(), "attempting to contact server...", Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // if this button is clicked, just close
                // the dialog box and do nothing
                dialog.cancel();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored; this one only redraws the rows from the current cursor.
        if (requestCode == CHAT_REQUEST_CODE) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void setupUserData() {
        // Fill data with users
       getLoaderManager().initLoader(0, null, this);

        // Recycles icons decoded by any earlier adapter before a new one starts decoding.
        clearBitmaps();
        UserProcessor userManager = new UserProcessor(getActivity());

        // Starts with no cursor; onLoadFinished swaps one in when the query completes.
        mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_user, null, PROJECTION, PROJECT_ONTO, 0);

        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
                boolean bound = false;

                // Returns true even for an empty name, in which case the view's text is cleared.
                if (aColumnIndex == 8) {
                    String displayName = aCursor.getString(aColumnIndex);
                    TextView t = (TextView) aView;

                    if (!TextUtils.isEmpty(displayName)) {
                        t.setText(displayName);
                    } else {
                        t.setText("");
                    }
                    bound = true;
                }
                else if (aColumnIndex == 3) {
                    String affiliation = aCursor.getString(aColumnIndex);
                    String username = aCursor.getString(2);

                    TextView t = (TextView) aView;
                    // The text "null" is treated like an empty value; otherwise username 'jdoe'
                    // and affiliation 'Lab' show as 'jdoe - Lab'.
                    if ("null".equals(affiliation) || TextUtils.isEmpty(affiliation))
                        t.setText("");
                    else
                        t.setText(username + " - " + affiliation);

                    bound = true;
                }
                else if (aColumnIndex == 4) {
                    String photoURL = aCursor.getString(aColumnIndex);
                    int mPhoto = R.drawable.user_icon;

                    ImageView t = (ImageView) aView;


                    // && binds tighter than ||, so the default icon is used when there is neither
                    // a path nor an iconId, or whenever iconId is 0.
                    if (photoURL == null && aCursor.getString(5) == null || aCursor.getLong(5) == 0)
                        t.setImageResource(mPhoto);

                    else {
                        if (photoURL == null) {
                            // The icon exists but has no local file yet, so a download is started
                            // for the user found by _id and the default icon is shown meanwhile.
                            User user = userManager.findById(aCursor.getLong(0));
                            UserData.downloadIconAsync(user, getActivity());
                            t.setImageResource(mPhoto);
                        } else {
                            File iconPath = new File(photoURL.replaceFirst("file:///", "/"));
                            try {
                                Bitmap bmp = BitmapHelper.readBitmap(Uri.parse(iconPath.getAbsolutePath()), 70);
                                // Kept so that clearBitmaps can recycle it later.
                                photos.add(bmp);
                                t.setImageBitmap(bmp);
                            } catch (Exception e) {
                                // Any read failure falls back to the default icon rather than
                                // leaving the view empty.
                                t.setImageResource(mPhoto);
                            }
                        }
                    }
                    bound = true;
                }
                return bound;
            }
        });

        setListAdapter(mAdapter);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int aId, Bundle aArgs) {
            // Uses whatever selection constraint holds when the loader is created or restarted,
            // with no selection arguments and the provider's default order.
            return new CursorLoader(getActivity(),
                USER_CONTRACT.CONTENT_URI,
                        PROJECTION, constraint, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> aLoader, Cursor aData) {
        // Cursors from other loader ids are ignored.
        if (aLoader.getId() == 0) {
            mAdapter.swapCursor(aData);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> aLoader) {
            // Drops the cursor so the adapter no longer reads from data the loader is releasing.
            mAdapter.swapCursor(null);
    }

    public String getIconPath(String url, Long id) {
        String IMAGE_PATH = CmoreConstants.getImageFolder(null);
        return IMAGE_PATH + "/" + "User" + "_" + id + "." + url.substring(url.length() - 3);
    }

    public void clearBitmaps() {
        for (Bitmap bitmap: photos) {
            bitmap.recycle();
        }
        photos.clear();
        // Frees each recycled bitmap's pixels and empties the list, then asks the VM to collect.
        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        switch (item.getItemId()) {
            // The home button goes to the parent activity; every other item goes to the
            // superclass.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(getActivity());
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // Without this, onCreateOptionsMenu is never called and the search box does not appear.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_list_users, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(getActivity().SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves handling of a submitted query to the SearchView itself.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Prefix match among the other users; "^", "%" and "_" are escaped with "^" so they
                // match literally, e.g. "a_b" adds displayName LIKE 'a^_b%' ESCAPE '^'. A null query
                // yields the literal text null.
                StringBuilder sb = new StringBuilder(notMe + " AND ");
                // Escape quotes so the query text cannot break out of the SQL literal
                sb.append("displayName" + " LIKE '" + (newText != null ? newText.toString().replace("^", "^^").replace("%", "^%").replace("_", "^_").replace("'", "''") : null) + "%' ESCAPE '^'");
                // Must be set before the restart below, because onCreateLoader reads constraint
                // when the loader is rebuilt.
                constraint = sb.toString();

                // Restarting the same id discards the old query, and the new cursor arrives
                // through onLoadFinished.
                getLoaderManager().restartLoader(0, null, UserListFragment.this);
                return true;
            }
        });

        //Associate searchable configuration with the SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

    }


    public class ChatReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(UserListFragment.TAG, "Recieved a sync: ");
            // Open up chat.



            wait.dismiss();

            Long id = intent.getLongExtra("_id", 0);
            // A missing serverId extra defaults to 0, which is treated as a failed creation.
            Long serverId = intent.getLongExtra("serverId", 0);

            if(serverId == 0) {
                // On failure the list is closed as well, and the toast uses mContext because the
                // activity is finishing.
                getActivity().finish();
                Toast.makeText(mContext, "Failed to open chat...", Toast.LENGTH_SHORT).show();
            } else {
                Intent chat = new Intent(getActivity(), MessageListActivity.class);
                // With no history, the chat screen is not kept in the back stack once the user
                // leaves it.
                chat.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                chat.putExtra("serverId", serverId);
                startActivity(chat);
                getActivity().finish();
            }

        }
    }
}
