/*
 * Shows the stored issues in a list by loading rows from the issue message provider through a
 * CursorLoader and binding each row with a custom view binder. The action bar search text and the
 * filter or sort passed to applyFilterSort are kept in fields. Each change restarts loader 0, and
 * onCreateLoader rebuilds the selection, its arguments and the sort order from those fields.
 * Tapping a row looks up the incident by its message id and opens the details screen. onCreateView
 * sets the context, resolver, sort order and icon map before setupData, because the binder and
 * onCreateLoader both read them.
 */
package csir.cmore.cbug;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagDomain;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.providers.IssueMessageContract;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.lib.support.TimeAgo;
import csir.cmore.sync.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IssueListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String EMPTY = "";
	private static final String TAG = "IssueListFragment";

	public static final int ISSUE_REQUEST_CODE=1;
	public static final int CREATE_ISSUE_REQUEST_CODE=5;
	/**
	 * Newest first. Also used again when a timestamp sort is not ascending.
	 */
	private static final String DEFAULT_SORT_ORDER = "timestamp DESC ";

	/**
	 * The column order fixes the cursor indices that the binder and onListItemClick read by
	 * number: 0 is the row id, 1 is the message id, and 2 to 8 are the shown columns.
	 */
	public static String[] PROJECTION = {"_id", "messageId",
			"issueType", "issueCategory",
			"issuePriority", "description", "timestamp",
			"commentCount", "currentState"};
	/**
	 * Paired with PROJECTION by position. The view id 0 for _id and messageId finds no view, so
	 * the adapter binds nothing for those two columns.
	 */
	private static int[] PROJECT_ONTO = new int[] {0,0, R.id.issue_type, R.id.issue_category, R.id.issue_priority,
			R.id.issue_description, R.id.issue_date, R.id.layout_comment_count, R.id.issue_status};

	private SimpleCursorAdapter mAdapter;
	private ContentResolver mResolver;
	/**
	 * Empty until the search text first changes. After that it holds the LIKE clause, and
	 * searchValue holds its pattern.
	 */
	private String constraint = EMPTY;
	private String searchValue = EMPTY;
	private AccountHelper mAccount;
	private Context mContext;

	// Sort details
	private String mSortOrder;

	//filter details
	private String mFilterParamType;
	private String mFilterParamValue;

	/**
	 * Holds "issueCategory = ? " or "currentState = ? " while a filter is active, otherwise it is
	 * empty. Its argument is mFilterParamValue.
	 */
	private String filterConstraint=EMPTY;

	private SearchManager searchManager;
	private SearchableInfo searchableInfo;

	/**
	 * Maps a priority value to its icon URL. onCreateView replaces it, and it can become null.
	 */
	private Map<String, String> iconMap = new HashMap<String, String>();

	@Override
	public void onActivityCreated(Bundle savedInstance){
        super.onActivityCreated(savedInstance);
        searchManager=(SearchManager)this.getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchableInfo=searchManager.getSearchableInfo(this.getActivity().getComponentName());
		// Needed so that onCreateOptionsMenu is called and the search view gets installed.
		setHasOptionsMenu(true);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mContext = getActivity();
		mAccount = new AccountHelper(mContext);
		mResolver = mContext.getContentResolver() ;
		mSortOrder=DEFAULT_SORT_ORDER;
		mFilterParamValue = EMPTY;
		mFilterParamType = EMPTY;

		// May be null when the tags are not synchronised yet. The priority binder checks for this.
		iconMap = TagHelper.getPriorityIcons(mContext);
		
		setupData();
		return inflater.inflate(R.layout.cbug_fragment_main, container, false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The adapter is backed directly by the cursor, so the list position is also the cursor
		// position.
		Cursor cursor = mAdapter.getCursor();
		cursor.moveToPosition(position);
		IncidentProcessor processor = new IncidentProcessor(mContext);
		// Column 1, messageId, is the incident id. If no incident matches, the tap does nothing.
		Incident selectIncident = processor.findById(cursor.getLong(1));
		if(selectIncident!=null) {
			Intent intent = new Intent(getActivity(), DetailsActivity.class);
			intent.putExtra("_id", selectIncident.getId());
			intent.putExtra("serverId", selectIncident.getServerId());
			intent.putExtra("description", selectIncident.getDescription());
			intent.putExtra("displayName", selectIncident.getDisplayname());
			intent.putExtra("timestamp", selectIncident.getTimestamp());
			startActivityForResult(intent, ISSUE_REQUEST_CODE);
		}
		
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Rebinds the visible rows from the current cursor without restarting the loader. The
        // request and result codes are ignored.
        mAdapter.notifyDataSetChanged();
    }

	private void setupData() {
		// Loader id 0 is the same id that restartLoader uses in the filter and search paths.
		getLoaderManager().initLoader(0, null, this);
		// The cursor stays null until onLoadFinished supplies one.
		mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.cbug_list_item_issue,
				null, PROJECTION, PROJECT_ONTO, 0);
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder(){

			@Override
			public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
				boolean test = false;
				if (aColumnIndex == 2) {
					String type = aCursor.getString(2);
					TextView view = (TextView) aView;
					// A null or empty value leaves the text as it is but still counts as handled.
					if (null != type && !type.isEmpty()) {
						view.setText(type);
					}
					test = true;
				}

				if (aColumnIndex == 3) {
					String category = aCursor.getString(3);
					TextView view = (TextView) aView;
					if (null != category && !category.isEmpty()) {
						view.setText(category);
					}
					test = true;
				}

				if (aColumnIndex == 4) {
					String priority = aCursor.getString(4);
					// A null priority leaves the image view untouched. A priority with no icon or
					// no readable bitmap hides it.
					if (null != priority) {
						// Icons may be missing until the tags are synchronised
						String iconUrl = iconMap != null ? iconMap.get(priority) : null;
						Bitmap bitmap = iconUrl != null ? BitmapHelper.readBitmap(
								Uri.parse(iconUrl), 48) : null;
						ImageView imageView = (ImageView) aView;
						if (bitmap == null) {
							imageView.setVisibility(View.GONE);
						} else {
							imageView.setVisibility(View.VISIBLE);
							imageView.setImageBitmap(bitmap);
						}

					}
					test = true;

				}

				if (aColumnIndex == 5) {
					String description= aCursor.getString(5);
					TextView view = (TextView) aView;
					if (null != description && !description.isEmpty()) {
						view.setText(description);
						IncidentProcessor processor = new IncidentProcessor(mContext);
						Incident i = processor.findById(aCursor.getLong(1));
						// Strikes through the description when the incident's sync status is
						// "discardIncident". Clearing the flag in the other case stops a reused
						// row view from keeping an earlier row's strike-through.
						if(i!=null && i.getSyncStatus().equals("discardIncident"))
							view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						else
							view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					}
					// When no incident matches the message id, the row is deleted from the local
					// issue message store by its _id in column 0.
					IncidentProcessor processor = new IncidentProcessor(mContext);
					Incident incident = processor.findById(aCursor.getLong(1));
					if (incident==null){
						IncidentData.deleteLocalIssueMessage(mResolver, aCursor.getLong(0));
					}

					test = true;

				}

				if (aColumnIndex == 6) {

					// An empty date reaches the final return with test still false, so the
					// adapter's default binding shows the raw value.
					String dateReported = aCursor.getString(aColumnIndex);
					if (!TextUtils.isEmpty(dateReported)) {
						try {
							// Expects local time without a zone, e.g. "2015-03-01T14:05:00". A
							// value that fails to parse is left to the adapter's default binding.
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
							Date date = formatter.parse(dateReported);
							TextView textView = (TextView) aView;
							textView.setText(TimeAgo.getTimeAgo(date, getActivity()));
						} catch (ParseException e) {
							e.printStackTrace();
							return false;
						}
						return true;
					}
				}

				if (aColumnIndex == 7) {
					// A count of 0 hides the whole comment badge.
					int commentCount = aCursor.getInt(7);
					LinearLayout commentLayout = (LinearLayout) aView;
					if (commentCount == 0) {
						commentLayout.setVisibility(View.GONE);
					} else {
						commentLayout.setVisibility(View.VISIBLE);
						TextView textView = (TextView) commentLayout.findViewById(R.id.issue_comments);
						textView.setText(String.valueOf(commentCount));
					}
                    test = true;
                }

				if (aColumnIndex == 8) {
					TextView view = (TextView) aView;
					String state = aCursor.getString(8);
					// A missing state is shown as "Pending".
					if (null == state || state.isEmpty()){
						state = "Pending";
					}
					view.setText(state);
                    test = true;
				}
				return test;
			}
		});
		setListAdapter(mAdapter);
	}
 
	public void applyFilterSort(String type, String value){
		// Every call clears the filter clause, a sort call included. mFilterParamValue keeps its
		// old value but is only used while filterConstraint is set. A null type only reloads.
		filterConstraint="";
		if(type!=null){
			if(type.toLowerCase().equals("priority") || type.toLowerCase().equals("timestamp")){
				String sortTimestamp="timestamp";
				// Ranks Critical as 1, High 2, Medium 3 and Low 4 by substring match. Any other
				// value gets NULL.
				String sortPriority = "CASE WHEN issuePriority"
						+" LIKE '%Low%' THEN 4 WHEN issuePriority"
						+" LIKE '%Medium%' THEN 3 WHEN issuePriority"
						+" LIKE '%High%' THEN 2 WHEN issuePriority"
						+" LIKE '%Critical%' THEN 1 END";

				if(type.toLowerCase().equals("priority")){
					mSortOrder=sortPriority;
					// value must be non-null here. "ascending" in any case adds DESC, so Low comes
					// first; otherwise Critical comes first.
					if(value.toLowerCase().equals("ascending")){
						mSortOrder+="  DESC ";
					}
				}else {
					// A timestamp sort defaults to newest first, and "ascending" switches it to
					// plain "timestamp", oldest first.
					mSortOrder = DEFAULT_SORT_ORDER;
					if(value.toLowerCase().equals("ascending")){
						mSortOrder=sortTimestamp;
					}
				}
			}else{
				// "All" (exact case) leaves the filter cleared. Any type other than "category"
				// filters on currentState. For example, ("category", "Road") gives "issueCategory
				// = ? " with the argument "Road".
				if(!value.equals("All")){
					mFilterParamValue=value;
					if(type.toLowerCase().equals("category")){
						mFilterParamType="issueCategory";
					}else{
						mFilterParamType="currentState";
					}
					filterConstraint=mFilterParamType+" = ? ";
				} 
			}  
		}
		// Restarting loader 0 makes onCreateLoader run again with the new sort order and filter.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		long tagId = 0;
		TagDomain tagDomain = TagDomain.findByName(getContext(),
				"System");
		if (null != tagDomain) {
			Tag tag = Tag.findTagByName(getContext(), "Issue", tagDomain.getId());
			if (null != tag) {
				tagId = tag.getId();
			}
		}

		// A tagId of 0 means the System domain or its Issue tag is missing. The activity finishes,
		// but a loader is still built and returned.
		if (tagId == 0) {
			Toast.makeText(getActivity(),
					"Please make sure that Cmore events are synchronised before using the application",
					Toast.LENGTH_LONG).show();
			getActivity().finish();
		}

		List<String> selectionArgsList = new ArrayList<>();

		// Arguments follow the order of the placeholders in the selection
		if(!constraint.isEmpty()){
			selectionArgsList.add(searchValue);
		}

		if(!filterConstraint.isEmpty()){
			selectionArgsList.add(mFilterParamValue);
		}

		// With both parts set, the result is "description LIKE ? ESCAPE '^' AND issueCategory = ?
		// " with the arguments [searchValue, filter value]. With neither set, the selection is
		// empty.
		String selection = constraint + (!constraint.isEmpty() && !filterConstraint.isEmpty() ? " AND " : EMPTY ) + filterConstraint;

		return new CursorLoader(getActivity(),
				IssueMessageContract.ISSUE_MESSAGE_CONTRACT.CONTENT_URI, PROJECTION, selection,
				selectionArgsList.toArray(new String[selectionArgsList.size()]), mSortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// changeCursor also closes the previous cursor.
		mAdapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		 // Stop using the cursor (via the adapter) 
		mAdapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
 
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.cbug_main, menu);

	    SearchView searchView = (SearchView) menu.findItem(R.id.action_search)
	            .getActionView();
	    
        // Looks up the platform's own search button inside SearchView so its icon can be replaced
        // with the app's drawable.
        int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
	    ImageView v =(ImageView) searchView.findViewById(searchImgId);
	    v.setImageResource(R.drawable.cbug_search);
	    
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves a submit to the SearchView's default handling, which uses
				// the searchableInfo set below.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String text) {
				// "^", "%" and "_" are escaped with "^" so they match literally, e.g. "a_b" becomes "%a^_b%".
				// Once search is opened the LIKE clause stays, and empty text gives "%%".
				String newText = text != null ? text.toString().replace("^", "^^")
						.replace("%", "^%").replace("_", "^_")
						: null;
				searchValue = "%" + newText + "%";
				constraint = "description LIKE ? ESCAPE '^'";

				// Reloads the list on every text change.
				getLoaderManager().restartLoader(0, null,
						IssueListFragment.this);
				return true;
			}
			
		});
	    searchView.setSearchableInfo(searchableInfo);
	}

}
