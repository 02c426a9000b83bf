/*
 * Lets the user tick users from the local user table and add them as members of an existing chat.
 * The chat's local id, server id and title arrive as intent extras in onCreate. populateUserList
 * fills three lists that share one index per user: usersList, positionArray and nameList. The
 * adapter reads these lists to draw each row, and every checkbox toggle updates positionArray and
 * selectedUsers. On done, each selected id becomes a member row through ChatData.insertMember and
 * the message list opens; back, up and discard ask for confirmation once any user is ticked.
 */
package csir.cmore.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import csir.cmore.chat.Models.User;
import csir.cmore.chat.Models.UserList;
import csir.cmore.lib.providers.UserContract;
import csir.cmore.sync.R;

import java.util.ArrayList;

public class AddUserActivity extends Activity {

    /**
     * Request code passed with the MessageListActivity intent started in onDoneButton.
     */
    public static final int CHAT_REQUEST_CODE = 1;
    private static final String TAG = "AddUserActivity";
    private static final String GROUP_TYPE_CHAT = "GroupChat";
    ListView listView;
    /**
     * Server ids of the ticked users, stored as decimal strings so the list can be put straight
     * into the "newUsers" extra.
     */
    private ArrayList<String> selectedUsers;
    /**
     * Checked state per row, indexed like usersList and nameList, so recycled row views can
     * restore the right checkbox state.
     */
    private ArrayList<Boolean> positionArray;
    /**
     * Backing list of the adapter, holding one display name per entry of usersList.
     */
    private ArrayList<String> nameList;
    private UserList usersList;
    private ContentResolver mResolver;
    private Long mServerId;
    private String mChatName;
    private Long mLocalId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_adduser);
        setTitle("Select users");

        mResolver = getContentResolver();
        // Bundle.getLong yields 0 when a key is missing, but getExtras() itself must not be null
        // here.
        mServerId = getIntent().getExtras().getLong("serverId");
        mLocalId = getIntent().getExtras().getLong("_id");
        mChatName = getIntent().getExtras().getString("title");

        selectedUsers = new ArrayList<>();
        positionArray = new ArrayList<>();
        nameList = new ArrayList<>();
        usersList = new UserList();

        listView = (ListView) findViewById(R.id.My_users_list);
        // The adapter wraps nameList itself, so its rows come from the entries that
        // populateUserList adds just after.
        listView.setAdapter(new UserListAdapter());
        populateUserList();
    }

    public void populateUserList() {
        String[] projection = new String[]{
                "serverId",
                "username",
                "firstName",
                "lastName"
        };
        // Cursor columns follow the projection order: 0 serverId, 1 username, 2 firstName, 3
        // lastName.
        Cursor c = mResolver.query(UserContract.USER_CONTRACT.CONTENT_URI,
                projection,
                null, null, null);

        if (c != null) {
            try {
                while (c.moveToNext()) {
                    // Java turns a null column into the text "null" when concatenating, so a
                    // missing first or last name shows up in this string.
                    String displayname = c.getString(2)+" "+c.getString(3);
                    Long userId = c.getLong(0);
                    // Falls back to the username when either name part was null, e.g. firstName
                    // "Ann" with a null lastName gives "Ann null", so the username is shown
                    // instead.
                    if(displayname.contains("null")){
                        displayname = c.getString(1);
                    }
                    usersList.add(new User(userId, displayname));
                }
            } finally {
                if (c != null) {
                    c.close();
                }

            }
        }

        // Adds one unchecked flag and one name per loaded user, keeping all three lists the same
        // length so a row position indexes each of them.
        for (int j = 0; j < usersList.size(); j++) {
            positionArray.add(false);
            nameList.add(usersList.get(j).getFullname());
        }
    }

    /**
     * The view argument is unused; back and home call this with null.
     */
    public void onDiscard(View view) {
        // With nothing ticked there is nothing to lose, so it navigates up without asking.
        if (selectedUsers.size() < 1) {
            NavUtils.navigateUpFromSameTask(this);
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Discard changes");
            // Not cancelable, so the user must pick Yes or No; only Yes leaves the screen.
            alertDialogBuilder
                    .setMessage("Do you want to discard this chat?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            NavUtils.navigateUpFromSameTask(AddUserActivity.this);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // if this button is clicked, just close
                            // the dialog box and do nothing
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the back key through the same discard check instead of closing the activity
        // directly.
        onDiscard(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_groupchat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onDiscard(null);
                break;
            case R.id.action_done:
                onDoneButton();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Shows a centred toast when no user is ticked; otherwise stores the members and opens the
     * message list.
     */
    public void onDoneButton() {
        if (selectedUsers.size() < 1) {
            Toast t = Toast.makeText(this, "No users added", Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        } else {
            Intent intent = new Intent(this, MessageListActivity.class);
            intent.putExtra("_id", mLocalId);
            intent.putExtra("serverId", mServerId);
            intent.putExtra("groupType", GROUP_TYPE_CHAT);
            intent.putExtra("title", mChatName);
            intent.putExtra("newUsers", selectedUsers);
            // Each selected id string is parsed back to a long, used as the member's userId, and
            // used to look up the name stored with the member; lastChatMessageId starts at 0.
            for (int n = 0; n < selectedUsers.size(); n++) {
                ChatData.insertMember(mResolver,
                        usersList.getFullName(Long.parseLong(selectedUsers.get(n))),
                        Long.parseLong(selectedUsers.get(n)), mServerId, mLocalId, 0L);
            }
            // Members are inserted before the message list is started, and finish() removes this
            // picker from the back stack.
            startActivityForResult(intent, CHAT_REQUEST_CODE);
            finish();
        }
    }

    private class UserListAdapter extends ArrayAdapter<String> {

        public UserListAdapter() {
            super(AddUserActivity.this, R.layout.list_select_users, nameList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder viewHolder;
            if (rowView == null) {
                rowView = getLayoutInflater().inflate(R.layout.list_select_users, parent,
                        false);
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) rowView.findViewById(R.id.checked_user_label);
                viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.checked_user);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
                // Clears that listener first, because setChecked below would otherwise fire it and
                // write the new position's state into the old position's lists.
                viewHolder.checkBox.setOnCheckedChangeListener(null);
            }
            viewHolder.checkBox.setFocusable(false);
            viewHolder.checkBox.setChecked(positionArray.get(position));
            // The position tag is set but the listener uses the captured position instead.
            viewHolder.checkBox.setTag(position);
            viewHolder.name.setText(usersList.get(position).getFullname());
            viewHolder.checkBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            // Ticking appends the user's id and shows a toast; unticking removes
                            // the first equal id string, so the list holds each ticked user once.
                            if (buttonView.isChecked()) {
                                positionArray.set(position, true);
                                selectedUsers.add(String.valueOf(usersList
                                        .get(position).getUserId()));
                                Toast.makeText(getContext(),
                                        usersList.get(position).getFullname() + " added",
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                positionArray.set(position, false);
                                selectedUsers.remove(String.valueOf(usersList
                                        .get(position).getUserId()));
                            }
                        }
                    });

            return rowView;
        }

        private class ViewHolder {
            CheckBox checkBox;
            TextView name;
        }
    }
}
