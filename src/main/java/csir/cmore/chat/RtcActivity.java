/*
 * An Activity subclass with no members, so it behaves as a plain default Activity.
 */
package csir.cmore.chat;

import android.app.Activity;

public class RtcActivity extends Activity {
}
