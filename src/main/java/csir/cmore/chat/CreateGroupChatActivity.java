/*
 * Builds a group chat from a picked set of users. The user list is read from the user content
 * provider into a checkable list, and the search box narrows that list without losing ticks,
 * because selections are kept as server ids in selectedUsers. An icon can come from the camera or
 * the gallery, and the icon path survives restarts through the saved-state bundle. On done, the
 * title, group type and member ids (plus the signed-in user) are posted in the background, a sync
 * is started, and the screen then waits for a "CreatedGroup" broadcast carrying the new chat's
 * server id before opening its message list. Discarding deletes the chat whose id arrived in the
 * launching intent.
 */
package csir.cmore.chat;

import android.app.Activity;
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
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import csir.cmore.chat.Models.User;
import csir.cmore.chat.Models.UserList;
import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.network.ChatActions;
import csir.cmore.lib.providers.UserContract;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.sync.R;
import csir.cmore.sync.support.PendingDialog;
import csir.cmore.sync.support.PhotoHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class CreateGroupChatActivity
 * 
 * custom class to Create group chats
 * 
 */

public class CreateGroupChatActivity extends Activity
{
    private static final String TAG = "CreateGroupChatActivity";

	/**
	 * Sent as the "groupType" value in the creation request.
	 */
	private static final String GROUP_TYPE_CHAT = "GroupChat";
	/**
	 * The two request codes let onActivityResult tell a gallery pick from a camera capture.
	 */
	private static final int ATTACH_IMAGE_ACTIVITY_REQUEST_CODE = 2;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 3;
    public static final int CHAT_REQUEST_CODE = 1;
	/**
	 * Bundle keys used by onSaveInstanceState and onRestoreInstanceState.
	 */
	private static final String PHOTO_URI_STATE = "CreateGroupChatActivity.photoUri";
	private static final String NEW_ID_STATE = "CreateGroupChatActivity.newId";
	
	private static final UserContract USER_CONTRACT = new UserContract();

	// Object declarations
	private UserListAdapter adapter;
	private ChatActions chatActions;
	private Helper helper;
	/**
	 * Kept index-aligned with filteredList, since filter fills both in the same loop; getView
	 * reads users by the adapter's position in this list.
	 */
	private List<User> filteredUserList = new ArrayList<User>();
	private ListView listView;
	private ImageView groupIcon;
	private EditText groupName;
	private UserList usersList;
	private Context mContext;
	private ChatGroupReceiver mFlateListReceiver;
	private ContentResolver mResolver;
	private AccountHelper ah;
	/**
	 * Written on the background thread and read in onPostExecute, where null means the server gave
	 * no id.
	 */
	private Long createChatServerId;
	private Bitmap photo;
	/**
	 * Id taken from the launching intent (0 if absent) and passed to ChatData.deleteLocal when the
	 * chat is discarded.
	 */
	private Long mNewId = null;
	private String mImagePath;
	
	/**
	 * Server ids of the ticked users, kept across filtering so ticks stay when the visible list
	 * changes.
	 */
	private ArrayList<Long> selectedUsers = new ArrayList<Long>();
	private ArrayList<String> nameList = new ArrayList<String>();
	private ArrayList<String> filteredList = new ArrayList<String>();
	private Uri cameraPicUri = null;
	private int mPicWidth = 200;
	
	/**
	 * Shown while the group is being created; dismissed on failure or when the receiver gets the
	 * broadcast.
	 */
	private PendingDialog wait = new PendingDialog();
	
	public IntentFilter mAction = new IntentFilter("CreatedGroup");
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_groupchat);

        // Set the ActionBar title
        setTitle("Create group");
        
        groupIcon = (ImageView)findViewById(R.id.groupIcon);
        groupName = (EditText)findViewById(R.id.groupName);
        
        groupIcon.setOnClickListener(addIcon_OnClick);
        groupIcon.setImageResource(R.drawable.user_icon);
        
        mContext = this;
        mResolver = getContentResolver();

        ah = new AccountHelper(mContext);
        helper = new Helper(mContext);
        mNewId = getIntent().getLongExtra("csir.cmore.cchat.NEW_CHAT_ID", 0);
        
        // Icons are decoded to the screen width less 44 pixels, e.g. 1080 becomes 1036.
        mPicWidth = BitmapHelper.getScreenWidth(mContext) - 44;
        
        // Start the get user list
        usersList = new UserList();
        // Must run before the adapter is built, because the adapter is handed filteredList, which
        // populateUserList points at nameList.
        populateUserList();
        
        // New list selector
        listView = (ListView) findViewById(R.id.My_users_list);
        adapter = new UserListAdapter();
        listView.setAdapter(adapter);

        // Instantiate network related objects
        chatActions = new ChatActions(mContext);
        
        //Register the list reciever
        mFlateListReceiver = new ChatGroupReceiver();
        // Registered here and unregistered in onDestroy, so the broadcast is only heard while this
        // screen exists.
        this.registerReceiver(mFlateListReceiver, mAction);
    }
    
    @Override
	public void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(mFlateListReceiver);
    }
    
    private String constraint = "";
    
    private View.OnClickListener addIcon_OnClick = new View.OnClickListener() {
	    @Override
	    public void onClick(View v)
	    {
	    	final CharSequence[] options = { "Take Photo", "Pick from Gallery","Cancel" };
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(CreateGroupChatActivity.this);
	    	builder.setTitle("Add Photo!");
	    	builder.setItems(options, new DialogInterface.OnClickListener() {
	    	    @Override
	    	    public void onClick(DialogInterface dialog, int item) {
	    	        // Options are matched by their label text, so these strings must stay equal to
	    	        // the ones in the options array.
	    	        if (options[item].equals("Pick from Gallery"))
	    	        {
                        callGallery();
	    	        }
	    	        else if (options[item].equals("Take Photo"))
	    	        {
	    	            callCamera();
	    	        }
	    	        else if (options[item].equals("Cancel"))
	    	        {
	    	            dialog.dismiss();
	    	        }
	    	    }
	    	});
	    	builder.show();
			
	    }
    };
    
    private void callGallery() {
        final Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, ATTACH_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    private void callCamera() {

        // PhotoHandler returns the path the camera will write to; it is kept as cameraPicUri so
        // the capture result can be read back after the camera returns.
        mImagePath = PhotoHandler.callCameraIntent(CreateGroupChatActivity.this, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        cameraPicUri = Uri.parse(mImagePath);
    }

    private void populateUserList() {

        String projection[] = { "serverId",
                                "username",
                                "firstName",
                                "lastName"};

        // Only these four columns are read, by index: 0 serverId, 1 username, 2 firstName, 3
        // lastName.
        Cursor c = mResolver.query(USER_CONTRACT.CONTENT_URI, projection, null, null, null);

        try
        {
            // A null cursor simply leaves the list empty instead of failing.
            while (c != null && c.moveToNext())
            {
                String displayname = c.getString(2) + " " + c.getString(3);
                Long userId = c.getLong(0);

                // Fall back to the username when a name part is missing
                if (displayname.contains("null"))
                {
                    displayname = c.getString(1);
                }

                // Two separate User objects go into the full list and the filtered list, so later
                // filtering never changes the full list.
                usersList.add(new User(userId, displayname));
                filteredUserList.add(new User(userId, displayname));
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        
        for (int j = 0; j < usersList.size(); j++)
        {
            nameList.add(usersList.get(j).getFullname());
        }
        
        //set to all by default
        filteredList = nameList;
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        
        // Only a chosen picture is saved; mNewId is always saved because it is set in onCreate.
        if (cameraPicUri != null)
        {
            savedInstanceState.putString(PHOTO_URI_STATE, cameraPicUri.toString());
        }
        
        savedInstanceState.putLong(NEW_ID_STATE, mNewId);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        
        if (savedInstanceState.containsKey(PHOTO_URI_STATE))
        {         
            cameraPicUri = Uri.parse(savedInstanceState.getString(PHOTO_URI_STATE));
        }
        
        mNewId = savedInstanceState.getLong(NEW_ID_STATE);
        // The icon is decoded again from the saved URI because the bitmap itself is not kept in
        // the bundle.
        if (cameraPicUri != null)
        {
            photo = BitmapHelper.readBitmap(cameraPicUri, mPicWidth);
            //Decode the bitmap and display it in this.groupIcon
            groupIcon.setImageBitmap(photo);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK)
        {
            Uri picUri = null;
            switch(requestCode)
            {
                case ATTACH_IMAGE_ACTIVITY_REQUEST_CODE:
                {
                	Uri selectedImage = data.getData();
                	String[] filePathColumn = { MediaStore.Images.Media.DATA };
                	//need to create a class for managing the cursor
                	Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                	cursor.moveToFirst();

                	int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            mImagePath = "file://" + cursor.getString(columnIndex);
                	cursor.close();

                    picUri = Uri.parse(mImagePath);
                    cameraPicUri = picUri;
                }
                break;

                case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
                {
                	// For a capture, the picture is already at the URI chosen in callCamera, so
                	// nothing is read from data.
                	picUri = cameraPicUri;
                    mImagePath = picUri.toString();
                }
                break;
            }

            // Both cases fill mImagePath, so a successful result from either source shows the
            // decoded icon.
            if (mImagePath != null)
            {
                ImageView display = (ImageView) findViewById(R.id.groupIcon);
                display.setVisibility(View.VISIBLE);

                photo = BitmapHelper.readBitmap(picUri, mPicWidth);

                display.setImageBitmap(photo);
            }
        }
        else if (resultCode == RESULT_CANCELED)
        {
            // User cancelled the image capture
            mImagePath = null;
        }
	}
	
    @Override
    public void onBackPressed() {
    	// Back goes through the same discard path as the up button, so a half-filled chat asks for
    	// confirmation first.
    	onDiscard(null);
    	return;
    }
    
    public void onDiscard(View view)
    {
        // With no name and no ticked users, nothing would be lost, so the chat is deleted and the
        // screen left without a prompt.
        if(TextUtils.isEmpty(groupName.getText().toString()) && selectedUsers.size() < 1)
		{	
			ChatData.deleteLocal(mResolver, mNewId);
			NavUtils.navigateUpFromSameTask(this);
		}
		else
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					CreateGroupChatActivity.this);
	
			// set title
			alertDialogBuilder.setTitle("Discard chat");
	
			// set dialog message
			alertDialogBuilder
				.setMessage("Do you want to discard this chat?")
				.setCancelable(false)
				.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
					// Yes deletes the chat by mNewId before leaving, the same as the empty case.
					public void onClick(DialogInterface dialog,int id) {
						// if this button is clicked, close
						// current activity
						ChatData.deleteLocal(mResolver, mNewId);
						NavUtils.navigateUpFromSameTask(CreateGroupChatActivity.this);
					}
				  })
				.setNegativeButton("No",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// if this button is clicked, the dialog box
						// just closes and nothing else happens
					}
				});
	
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
	
				// show it
				alertDialog.show();
		}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_groupchat, menu);
        
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        
        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        
        // Filtering runs on every keystroke; returning false on submit leaves submit handling to
        // the SearchView.
        SearchView.OnQueryTextListener updateList = new SearchView.OnQueryTextListener()
        {

			@Override
			public boolean onQueryTextSubmit(String query)
			{
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				adapter.filter(newText);
				return true;
			}};
        
        searchView.setOnQueryTextListener(updateList);
        searchView.setSearchableInfo(
        searchManager.getSearchableInfo(getComponentName()));
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Items not handled here are passed to the base class, and its result is returned.
    	boolean result = true;
    	
    	switch (item.getItemId()) {
    	
    		case android.R.id.home:
    			onDiscard(null);
    			break;
    			
    		case R.id.action_done:
    			onDoneButton();
    			break;
    			
    		default:
    	    	result = super.onOptionsItemSelected(item);
    			break;
    	}
    	
    	return result;
    }
    
    
    /** 
	 * @method onDoneButton
	 * 
	 * method assigned to the done button (checker) on the screen.
	 * creates a new chat group and initialize a message list activity
	 * 
	 **/
    public void onDoneButton()
    {
    	final EditText groupName = (EditText)findViewById(R.id.groupName);
		
		// When both checks fail, the later assignment wins, so the user sees "Select at least one
		// user".
		if(groupName.getText().toString().isEmpty() || selectedUsers.size() < 1)
		{
			String message = "Please provide a name";
			if(selectedUsers.size() < 1)
				message = "Select at least one user";
			
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Start the request for a new GroupChat
			wait.show(getFragmentManager(), "done");
			final String groupTitle = groupName.getText().toString();
			
			try {
				final JSONObject postData = new JSONObject();
				postData.put("title", groupTitle);
				postData.put("groupType", GROUP_TYPE_CHAT);

				JSONArray userIds = new JSONArray();
				for (Long userId : selectedUsers)
				{
					userIds.put(userId);
				}
				

				// The signed-in user is appended after the ticked users, so the creator is always
				// a member.
				userIds.put(ah.getUserId());
				postData.put("userIds", userIds);
				
				new AsyncTask<Void, Void, Void>()
				{

					@Override
					protected Void doInBackground(Void... arg0)
					{
						// The network call runs off the main thread; its result is handed over
						// through a field, not the task's return value.
						createChatServerId = chatActions.createChatGroup(postData);
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result)
					{
						// A sync is started even on failure; on success the wait dialog stays
						// until ChatGroupReceiver gets the broadcast.
						ChatData.syncNow(mContext);
						if (createChatServerId != null)
						{
							Toast.makeText(mContext, "Attempting to sync with server...", Toast.LENGTH_SHORT).show();
						}
						else
						{
							//Server refused chat creation
							wait.dismiss();
							Toast.makeText(mContext, "Failed to create chat group. Check internet.", Toast.LENGTH_SHORT).show();
						}
					}
					
				}.execute();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
    
    /**
     * Handles the "CreatedGroup" broadcast, which carries the new chat's server id once the sync
     * has created it.
     */
    public class ChatGroupReceiver extends BroadcastReceiver
    {
        
		public ChatGroupReceiver() {
	    }

	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
            Log.d(TAG, "Recieved a sync: ");
	    	wait.dismiss();
	    	
	    	Long id = intent.getLongExtra("_id",0);
	    	// A missing serverId extra reads as 0, which is treated as failure.
	    	Long openChatServerId = intent.getLongExtra("serverId",0);
	    	
	    	if(openChatServerId == 0)
	    	{	    		
	    		CreateGroupChatActivity.this.finish();
	    		Toast.makeText(mContext, "Failed to open chat group...", Toast.LENGTH_SHORT).show();
	    	}
	    	else
	    	{
	    		Intent chat = new Intent(CreateGroupChatActivity.this,
						MessageListActivity.class);
                // With NO_HISTORY the message list does not stay on the back stack once the user
                // leaves it.
                chat.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

	    		chat.putExtra("serverId", openChatServerId);
				startActivity(chat);
				CreateGroupChatActivity.this.finish();
	    	}

	    }

    }
    
    private class UserListAdapter extends ArrayAdapter<String> {
        public UserListAdapter() {
            super(CreateGroupChatActivity.this, R.layout.list_select_users, filteredList);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Make sure we have a view to work with (may have been given null)
            View itemView = view;

            // Rows are recycled; the holder caches the label and checkbox so they are not looked
            // up again for each row.
            final ViewHolder holder;
            
            if (itemView == null) {
                // inflate the view as needed
                itemView = getLayoutInflater().inflate(R.layout.list_select_users, parent, false);

                // get holder objects from the view
            	holder = new ViewHolder();
                
                holder.name = (TextView)itemView.findViewById(R.id.checked_user_label);
                holder.checkBox = (CheckBox)itemView.findViewById(R.id.checked_user);
                
                itemView.setTag(holder);
            }
            else{
            	holder = (ViewHolder)itemView.getTag();
            	
                // Clears any listener on a recycled checkbox so resetting its state below does not
                // fire it.
                holder.checkBox.setOnCheckedChangeListener(null);
            }
            
            // A non-focusable checkbox lets taps reach the row's click listener.
            holder.checkBox.setFocusable(false);
            // The tick comes from selectedUsers rather than the recycled view, so a reused row
            // shows the right state.
            holder.checkBox.setChecked(selectedUsers.contains(filteredUserList.get(position).getUserId()));
            
            holder.checkBox.setTag(position);
    		holder.name.setText(filteredUserList.get(position).getFullname());
    		
    		itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!selectedUsers.contains(filteredUserList.get(position).getUserId()))
					{
						holder.checkBox.setChecked(true);
						selectedUsers.add(filteredUserList.get(position).getUserId());
						Toast.makeText(mContext, 
								filteredUserList.get(position).getFullname() +
								" added", Toast.LENGTH_SHORT).show();

					}
					else
					{
						holder.checkBox.setChecked(false);
						// The argument is a Long object, so this is remove(Object) and removes the
						// id by value, not by index.
						selectedUsers.remove(filteredUserList.get(position).getUserId());
						Toast.makeText(mContext, 
								filteredUserList.get(position).getFullname() +
								" removed", Toast.LENGTH_SHORT).show();
					}
				}
			});
    		
    		// Pass back the view to the calling method
            return itemView;
        }
        
        private class ViewHolder{
        	TextView name;
        	CheckBox checkBox;
        }
		
		/**
		 * Rebuilds both filtered lists from usersList by case-insensitive substring match, e.g.
		 * "jo" keeps "John Smith"; empty text keeps everyone. Selections are untouched because
		 * they live in selectedUsers.
		 */
		public void filter(String charText)
		{
			filteredUserList.clear();
			filteredList.clear();
			
			for (int j = 0; j < usersList.size(); j++)
			{
				User user = usersList.get(j);
				if (user.getFullname().toLowerCase().contains(charText.toLowerCase()))
				{
					filteredUserList.add(user);
					filteredList.add(user.getFullname());
				}
			}
			
			// Tells the list to redraw from the rebuilt backing list.
			notifyDataSetChanged();

		}
    }

}
