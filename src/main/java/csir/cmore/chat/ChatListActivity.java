/*
 * Hosts the chat list screen by inflating its main list layout; the layout supplies all of the
 * content.
 */
package csir.cmore.chat;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import csir.cmore.sync.R;

public class ChatListActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_main);
    }
}
