/*
 * Hosts the message-list layout and keeps the newest intent. It handles the home button as Up
 * navigation to the parent activity and closes itself on Back.
 */
package csir.cmore.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;

import csir.cmore.sync.R;

public class MessageListActivity extends FragmentActivity{

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_messages);

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls see the newest intent rather than the one that started the
        // activity.
        setIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the menu show, but this method adds no items to it.
        return true;
    }

    @Override

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            //Up
            case android.R.id.home:
                // NavUtils goes to the parent activity declared for this activity.
                NavUtils.navigateUpFromSameTask(this);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Back closes this activity directly through finish.
     */
    public void onBackPressed() {
        finish();
    }
}
