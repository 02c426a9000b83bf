/*
 * Static helpers around the user content provider. One requests a sync for the account's user
 * authority. The others resolve a user's icon image URL from its server media id and store that
 * URL in the user's provider row, using a background AsyncTask.
 */
package csir.cmore.chat;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import csir.cmore.lib.models.User;
import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.providers.UserContract;

public class UserData {
	
	private static final UserContract USER_CONTRACT = new UserContract();
	
	private static String TAG = "UserData";

	/**
	 * Requests an immediate sync with the server, unless a sync is already
	 * pending for the account.
	 */
	public static void syncNow(Account mAccount) {
		if (!ContentResolver.isSyncPending(mAccount, USER_CONTRACT.AUTHORITY)) {
			ContentResolver.requestSync(mAccount, USER_CONTRACT.AUTHORITY,
					new Bundle());
		}
	}
	
	/**
	 * Does nothing when the icon server id is null or 0. Otherwise it asks NetworkUtilities for a
	 * 70 by 70 "Crop" image URL and writes it into the thumbFilePath column of the row addressed
	 * by the user's local id.
	 */
	private static void downloadIcon(User mUser, Context context){
		Long mediaItemId = mUser.getIconServerId();
		if (mediaItemId != null && mediaItemId!=0){
			NetworkUtilities nu = new NetworkUtilities(context);
			mUser.setIconUrl(nu.getImageUrl(mediaItemId, 70, 70,"Crop"));
		
			ContentValues values = new ContentValues();
			values.put("thumbFilePath", mUser.getIconUrl());
			Uri uri = Uri.parse(USER_CONTRACT.CONTENT_URI + "/" + mUser.getId());
			ContentResolver cr = context.getContentResolver();
			cr.update(uri, values, null, null);
		}
	}
	
	public static void downloadIconAsync(final User mUser, final Context context){
		new AsyncTask<Object, Void, Void>() {

			@Override
			protected Void doInBackground(Object... params) {
				downloadIcon(((User)params[0]),((Context)params[1]));				
				return null;
			}
			
		}.execute(mUser, context);
	}

}
