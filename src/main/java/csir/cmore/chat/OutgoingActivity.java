/*
 * Shows the outgoing-call screen for one session: the callee's name and picture, with the name
 * label blinking every 500 ms while the call waits. The call ends in one of three ways: the cancel
 * button, the blink loop reaching its tick limit, or a new intent carrying a "Decline" response.
 * The first two send Notify and Leave signals through ChatData, and the third sends only Leave.
 * The handler, the showConnecting runnable and timeOutCounter are shared state, and
 * removeCallbacks must run before the activity goes away so that no tick fires afterward.
 */
package csir.cmore.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.sync.R;

import org.json.JSONException;
import org.json.JSONObject;

public class OutgoingActivity extends Activity {
    private final String TAG = "CallOutgoing";
    private Context mContext;

    private TextView mLabel;
    /**
     * Read from the "sessionId" extra; getLong yields 0 when the extra is absent, and that value
     * is sent as-is in every signal payload.
     */
    private Long mSessionId;
    private String mThumbUrl, mCalleeDisplayname;
    private String mResponse;
    private ImageView mThumb, mCancel;
    private AccountHelper mAccount;
    private Handler handler = new Handler();
    private int timeOutCounter = 0;
    // number of 500 ms blink ticks before giving up
    private final int TIMEOUT = 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outgoing);

        mContext = this;
        mAccount = new AccountHelper(mContext);

        mCancel = (ImageView) findViewById(R.id.outgoing_cancel);
        mThumb = (ImageView) findViewById(R.id.callee_thumb);
        mLabel = (TextView) findViewById(R.id.connecting_label);

        // bundle
        final Bundle bundle = getIntent().getExtras();

        // A launch intent can already carry a response: "Decline" calls finish, but the rest of
        // onCreate still runs and sets up the views.
        if (bundle != null) {
            mSessionId = bundle.getLong("sessionId");
            mThumbUrl = bundle.getString("iconUrl");
            mCalleeDisplayname = bundle.getString("title");
            mResponse = bundle.getString("response");
            if (mResponse!=null) { 
            	if(mResponse.equals("Decline")) finish();
            	else if (mResponse.equals("Answer")) acceptCall();            
            } 
        }

        mLabel.setText(mCalleeDisplayname);

        if (mThumbUrl != null) {
            // Decoded through BitmapHelper with a size argument of 200; without a URL the bundled
            // user icon is shown instead.
            Bitmap photo = BitmapHelper.readBitmap(Uri.parse(mThumbUrl), 200);
            mThumb.setImageBitmap(photo);
        } else {
            mThumb.setImageResource(R.drawable.user_icon);
        }

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCallbacks();
                cancelCall();
                finish();
            }
        });

        // Starts the blink loop. With TIMEOUT at 30 ticks of 500 ms, an unanswered call gives up
        // after about 15 seconds.
        handler.postDelayed(showConnecting, 500);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the latest delivery, since this activity can receive
        // further intents while it is shown.
        setIntent(intent);

        if (intent.getStringExtra("response").equals("Decline")) {
            Toast.makeText(mContext, "User busy!", Toast.LENGTH_LONG).show();

            JSONObject data = new JSONObject();

            try {
                data.put("sessionId", mSessionId);
            } catch (JSONException je) {
                je.printStackTrace();
            }

            ChatData.sendSignal("Leave", data, mContext);

            finish();
        } else if (intent.getStringExtra("response").equals("Answer")) {
            acceptCall();
        }

        // Runs for either response, so an answered call also stops the blinking label and the
        // timeout count.
        removeCallbacks();
        
    }

    public void acceptCall() {
    }

    /**
     * Builds one payload with action "Cancel" and the session id, and sends it first as Notify and
     * then as Leave.
     */
    public void cancelCall() {
        JSONObject data = new JSONObject();

        try {
            data.put("action", "Cancel");
            data.put("sessionId", mSessionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ChatData.sendSignal("Notify", data, this);
        ChatData.sendSignal("Leave", data, this);
    }

    public void removeCallbacks() {
        handler.removeCallbacks(showConnecting);
    }

    private Runnable showConnecting = new Runnable() {
        @Override
        public void run() {
            // Flips the label on each tick, so it is visible on every other tick.
            if (mLabel.getVisibility() == View.VISIBLE) {
                mLabel.setVisibility(View.GONE);
            }
            else {
                mLabel.setVisibility(View.VISIBLE);
            }

            // Pre-increment: the 30th tick, where the counter goes from 29 to 30, triggers the
            // no-answer path.
            if (++timeOutCounter == TIMEOUT) {
                Toast.makeText(mContext, "No Answer", Toast.LENGTH_LONG).show();

                removeCallbacks();
                cancelCall();

                finish();
            }

            // Reschedules itself on every tick; after finish, the removeCallbacks in onDestroy is
            // what stops the loop.
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Left empty so the back button cannot leave the call screen; only cancel, timeout or a
     * Decline closes it.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeCallbacks();
    }
}
