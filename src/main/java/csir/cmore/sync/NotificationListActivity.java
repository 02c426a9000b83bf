package csir.cmore.sync;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import csir.cmore.lib.models.Notification;
import csir.cmore.lib.process.NotificationProcessor;
import csir.cmore.lib.providers.NotificationContract;
import csir.cmore.lib.support.NotificationHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Displays the notifications for the user
 *
 */
public class NotificationListActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	//For keeping track of the Cursor adapter
	public static final String KEY_CURSOR = "SimpleCursorAdapter";

	//Key for storing the position of the list of notifications
	public static final String KEY_LIST_INDEX = "ListIndex";
	
	//Notification content provider CONSTANT
	private static final NotificationContract NOTIFICATION_CONTRACT = new NotificationContract();

    private SimpleCursorAdapter mAdapter;
    /**
     * Ids of rows whose status was "unseen" when loaded. Leaving by back or up marks them "seen";
     * "read all" empties the list. It keeps growing across reloads and holds no duplicates.
     */
    private List<Long> unseenNotifications = new ArrayList<Long>();

	/*
	 * Static data used to inflate the
	 * the data to the activity/view objects
	 */
	//Columns to be retrieved from the notification provider
	public static String[] PROJECTION = new String[]{
		"_id",
		"description",
		"timestamp",
		"package",
		"class_name",
		"entity_id",
		"entity_key",
		"status",
		"username"
	};

	//View objects displaying the data
	private static int[] PROJECT_ONTO = {
		0,
		R.id.rDescription,
		R.id.rInfo,
		0,
        R.id.notification_icon,
		0,
		0,
		R.id.notification_background,
		R.id.username
	};

    /**
     * Setup for the list view activity
     * Includes setting up the action bar if available
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_list);
        
        //Only enable the up navigation if the action bar is available
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
        {
        	// The up arrow arrives as android.R.id.home in onOptionsItemSelected, which also
        	// updates the unseen notifications before finishing.
        	getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Setup the adapter that will be used to fill in the view after the data
        // has been looked up asynchronously
        setupData();

        //Prepare the list view and add selection flags
        ListView lv = getListView ();
        // A long press starts the contextual action mode. CursorAdapter reports stable ids, so
        // getCheckedItemIds returns the rows' _id values.
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        lv.setMultiChoiceModeListener(new  AbsListView.MultiChoiceModeListener()
        {
            //Show the number of selected items
            public void onItemCheckedStateChanged (ActionMode mode, int position, long id, boolean checked)
            {
                // Counted from the list view rather than from the "checked" argument, so the
                // subtitle always reflects the whole selection.
                final int checkedCount = getListView().getCheckedItemCount();
                switch (checkedCount) {
                    case 0:
                        mode.setSubtitle(null);
                        break;
                    case 1:
                        mode.setSubtitle("One item selected");
                        break;
                    default:
                        mode.setSubtitle("" + checkedCount + " items selected");
                        break;
                }
            }

            //Inflate the selection menu for the action mode
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.notification_select_menu, menu);
				mode.setTitle("Select Items");
                return true;
            }

            //Not used yet
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                return true;
            }

            //Perform actions on the selected items
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
            	int delCount = 0;
            	ListView lv = getListView (); 
                // Respond to clicks on the actions in the CAB
                switch (item.getItemId())
                {
                    case R.id.delete:
						//Get the selected items' ids and delete each from the notification database
                        long[] ids = lv.getCheckedItemIds();
                        // Each row is deleted through its own item URI, and delCount adds up the
                        // rows the provider reports as removed. An empty selection deletes nothing
                        // and shows "Deleted 0 items".
                        for(long id : ids){
							ContentResolver cr = getContentResolver();
							Uri notification = Uri.parse(NOTIFICATION_CONTRACT.CONTENT_URI+"/"+id);
							delCount += cr.delete(notification, null, null);
                        }
						Toast.makeText(NotificationListActivity.this, "Deleted " + delCount + " items", Toast.LENGTH_SHORT).show();
                        mode.finish(); // Action picked, so close the CAB
                        return true;
                    default:
                        //Not implemented yet
                        Toast.makeText(NotificationListActivity.this, "Clicked " + item.getTitle(),Toast.LENGTH_SHORT).show();
                        // Returning true marks the click as handled, so other items leave the
                        // action mode open.
                        return true;
                }
            }

            //Not used yet
            public void onDestroyActionMode(ActionMode mode)
            {
            }
        });
    }

    //Inflate the selection menu
    @Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.notification_select_menu, menu);
		return true;
	}

    //Handles actions from the selection menu
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
		switch(item.getItemId()){
            case R.id.action_read_all:
                // Unread rows become "read" and the unseen list is emptied, so leaving afterwards
                // does not set these rows back to "seen".
                NotificationProcessor pro = new NotificationProcessor(this);
                List<Notification> unread = pro.getUnreadNotifications();
                readNotifications(unread);
                result = true;
                break;
            case android.R.id.home:
                // This must run before finish() so unseen rows are marked "seen" on this path,
                // just as in onBackPressed.
                updateUnseenNotifications();
				finish();
                result = true;
                break;
			default:
                result = super.onOptionsItemSelected(item);
                break;
		}

        return result;
	}

	/*
	 * Handles the clicking on a notification. The user will be redirected from the notification
	 * to the content that the notification was made for.
	 * The notification information includes fields for the package name, class name, entity id, key and the status.
	 * The id is used to look for the relevant information
	 * The status is used to know if the notification has been read
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		long tempId = 0;
		
		//Retrieve the notification information
		Cursor cursor = (Cursor) mAdapter.getItem(position);
		// Indexes follow PROJECTION: 3 "package", 4 "class_name", 5 "entity_id", 6 "entity_key", 7
		// "status".
		String className = cursor.getString(3);
		String classType = cursor.getString(4);
		String key = cursor.getString(6);
		// Because eID is boxed from a primitive, it is never null. An entity id of 0 therefore
		// counts as absent, and no redirect happens.
		Long eID = cursor.getLong(5);
		String status = cursor.getString(7);
		
		//Check if package name, class type, key and id fields are available
		if(!TextUtils.isEmpty(className) && !TextUtils.isEmpty(classType) && 
				!TextUtils.isEmpty(key) && eID != null && !eID.equals(tempId))
		{
			//Redirect the user to the other activity
			Intent in = new Intent("android.intent.action.MAIN");
			// An explicit component given as package plus class. The target reads the entity id as
			// a long extra stored under the saved key.
			in.setClassName(className, classType);
			in.putExtra(key, eID);
			startActivity(in);
		}
		
		//If the notification has not been read then update its status
		if(status != null && !status.equals("read"))
		{
			//Update the status
			ContentValues values = new ContentValues();
			// Only rows with a non-null status other than "read" are updated. The id is the row's
			// _id from the stable-id adapter.
			values.put("status", "read");
			NotificationHelper.updateNotification(this, id, values);
			unseenNotifications.remove(Long.valueOf(id));
		}
	}
	
	//Setup the adapter which will map the data from the database to display
	//in the view
	private void setupData() 
	{
		//Initialised the adapter which has code for asynchronous query to content providers
		getLoaderManager().initLoader(0, null, this);
        // There is no cursor until onLoadFinished swaps one in. PROJECT_ONTO pairs with PROJECTION
        // by position, and a 0 entry means the column is bound to no view.
        mAdapter = new SimpleCursorAdapter(this, R.layout.notification_row, null,
				PROJECTION, PROJECT_ONTO, 0);

        
        //This binder converts the date string of the notification to a useable 
        //string to display on the screen
        final SimpleDateFormat aDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        
        //Coverts the timestamp to a more readable format and adds the date
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
            	// Returning false lets the adapter do its default binding. Returning true means
            	// the view was handled here.
            	boolean result = false;
            	
                // if the column is timestamp then update the textview
                if(aColumnIndex == 2){
                    // fetch the date string value from the timestamp column
                    String dateString = aCursor.getString(aColumnIndex);
                    // A null or empty timestamp falls through to the default binding. A value
                    // matching yyyy-MM-dd'T'HH:mm:ss is shown as yyyy-MM-dd 'at' HH:mm, which
                    // drops the seconds.
                    if(dateString != null && !dateString.isEmpty()) {
	                    // create the date object from the date string by specifying the current date string pattern
	                    Date date;
						try {
							date = aDate.parse(dateString);
		                    SimpleDateFormat newDate = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm");
		                    String date_String = newDate.format(date);          
		                    // update the created on textview with the formatted date string
		                    TextView createdOn = (TextView) aView;
		                    createdOn.setText(date_String);
		                    result = true;
						} catch (ParseException e) {
							e.printStackTrace();
							// On a parse failure the view is left as it was and default binding is
							// skipped.
							result = true;
						}

                    }
                }
                else if(aColumnIndex == 7){
                	// "unseen" and "seen" get their own background. Any other value, including
                	// null and "read", gets the read colour.
                	if(!aCursor.isNull(aColumnIndex) && aCursor.getString(aColumnIndex).equals("unseen")){
                		aView.setBackgroundResource(R.color.color_unseen_notification);
                	}
                	else if(!aCursor.isNull(aColumnIndex) && aCursor.getString(aColumnIndex).equals("seen")){
                		aView.setBackgroundResource(R.color.color_seen_notification);
                	}
                	else{
                		aView.setBackgroundResource(R.color.color_read_notification);
                	}
                	// Returning true keeps the default binder, which only handles TextView and
                	// ImageView, away from the background view.
                	result = true;
                }
                else if(aColumnIndex == 4){
                	// The class_name column is mapped to the icon only to claim the view.
                	// Returning true keeps the class name string from being bound to it.
                	result = true;
                }

                return result;
            }
          });
        
        setListAdapter(mAdapter);

	}

    /**
     * Required onCreateLoader to serve its purpose.
     */
    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		// All notifications are loaded with no selection, newest first by _id.
		return new CursorLoader(this, NOTIFICATION_CONTRACT.CONTENT_URI,
				PROJECTION, null, null, "_id DESC");
	}

    /**
     * Called if the loader has finished retrieving the data from the content providers
     * and now the view can be filled with the results
     *
     * @param loader
     * @param cursor
     */
    @Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        //Setup the list of unseen notifications. These notifications will be updated to "seen"
        //as soon as this activity ends so that the user is not constantly notified
        //of unseen notifications. The activity can end from the following:
        //	-> Back button press
        //	-> Back action bar menu item select
        int tempPosition = cursor.getPosition();
        // The scan starts from the current position, which is -1 for a fresh cursor, so every row
        // is visited. The position is then restored before the adapter gets the cursor.
        while (cursor.moveToNext())
        {
            // The contains check keeps each id once even when the same rows are delivered again on
            // a reload.
            if(cursor.getString(7).equals("unseen") &&
                    !unseenNotifications.contains(cursor.getLong(0)))
            {
                //Add to unseen notifications and do not add duplicates
                unseenNotifications.add(cursor.getLong(0));
            }
        }
        cursor.moveToPosition(tempPosition);

        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        mAdapter.swapCursor(cursor);
    }

    /**
     * Called if the loader has reset the data held by the cursor adapter
     *
     * @param loader
     */
    @Override
	public void onLoaderReset(Loader<Cursor> loader) 
	{
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed.  We need to make sure we are no
		// longer using it.
		mAdapter.swapCursor(null);
	}
	
	/*
	 * Update all the unseen notifications to seen as soon as the activity ends
	 */
	@Override
	public void onBackPressed()
	{
		// This must happen before super, which finishes the activity.
		updateUnseenNotifications();

		super.onBackPressed();
	}
	
	/*
	 * Iterates through the unseen notifications and
	 * updates their status to seen
	 */
	public void updateUnseenNotifications() {
		// The list is not cleared here, so every call writes "seen" again for the same ids.
		Iterator<Long> it = unseenNotifications.iterator();
		
		//Iterator and update each notification's status
		while(it.hasNext())
		{
			//Update its status
			ContentValues values = new ContentValues();
			values.put("status", "seen");
			NotificationHelper.updateNotification(this, it.next(), values);
		}
	}

    /**
     * Sets each given notification to "read". The unseen list is cleared first so a later back or
     * up does not mark these rows "seen". An empty list changes nothing.
     */
    public void readNotifications(List<Notification> unread)
    {

        //Clear the unseen as they will now be read
        unseenNotifications.clear();
        Iterator<Notification> it = unread.iterator();

        //Iterator and update each notification's status
        while(it.hasNext())
        {
            //Update its status
            ContentValues values = new ContentValues();
            values.put("status", "read");
            NotificationHelper.updateNotification(this, it.next().getId(), values);
        }
    }
}
