/*
 * A FragmentActivity that only inflates the user-list layout, so the screen's content comes
 * entirely from that layout.
 */
package csir.cmore.chat;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import csir.cmore.sync.R;

public class UserListActivity extends FragmentActivity {
	
	@Override
	public void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_list_users);
		
	}

}
