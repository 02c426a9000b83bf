/*
 * Shows an incoming-call screen. It reads the caller and session ids from the intent extras and
 * resolves the caller's name and the chat icon. It then flashes the name label and replays the
 * default ringtone every 500 ms. Answer and Decline each stop the ringtone, cancel the loop and
 * send a "Notify" signal with the action and session id; Decline also closes the screen, while
 * Answer calls startCall. A "Decline" or "Cancel" response in the starting intent, or "Cancel" in
 * a later intent, closes the screen.
 */
package csir.cmore.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Chat;
import csir.cmore.lib.models.User;
import csir.cmore.lib.process.ChatProcessor;
import csir.cmore.lib.process.UserProcessor;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.sync.R;

import org.json.JSONException;
import org.json.JSONObject;

public class IncomingActivity extends Activity {

    private Context mContext;
    private TextView mLabel;
    private Ringtone ringtone;
    private AccountHelper mAccount;
    private ImageView mAnswer;
    private ImageView mDecline;
    private ImageView mThumb;
    private String mCallerDisplayname;
    private Long mCallerId;
    private Long mSessionId;
    private String mResponse;
    private String mThumbUrl;
    private final String TAG = "CallIncoming";

    private Handler handler = new Handler();

    /**
     * Toggles the label each tick so the caller name blinks, and reposts itself. The loop only
     * stops through removeCallbacks, which the buttons and onDestroy call.
     */
    private Runnable showIncoming = new Runnable() {
        public void run() {
            if(mLabel.getVisibility()==View.VISIBLE)
                mLabel.setVisibility(View.GONE);
            else
                mLabel.setVisibility(View.VISIBLE);
            if (ringtone != null)
                ringtone.play();
            handler.postDelayed(this, 500);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming);
        Bundle b = getIntent().getExtras();
        mContext = this;
        mAccount = new AccountHelper(mContext);

        mAnswer = (ImageView) findViewById(R.id.incoming_answer);
        mDecline = (ImageView) findViewById(R.id.incoming_decline);
        mThumb = (ImageView) findViewById(R.id.caller_thumb);
        mLabel = (TextView) findViewById(R.id.incoming_label);

        if (b != null) {
            // getLong returns 0 when the key is missing, so both ids are then 0 rather than null.
            mCallerId = b.getLong("caller");
            mSessionId = b.getLong("sessionId");

            User user = new UserProcessor(mContext).findByServerId(mCallerId);

            Chat chat = new ChatProcessor(mContext).findByServerId(mSessionId);
            // The chat's icon serves as the caller thumbnail, and is null when no chat matches.
            mThumbUrl = (chat != null) ? chat.getIconUrl() : null;

            mCallerDisplayname = (user != null) ?
                    user.getDisplayName() : "Unknown caller";
            mResponse = b.getString("response");
            if(mResponse!=null)
                if(mResponse.equals("Decline")||mResponse.equals("Cancel"))
                    finish();
        }
        // With no extras, the name stays null.
        mLabel.setText(mCallerDisplayname);

        if(mThumbUrl!= null) {
            Bitmap photo = BitmapHelper.readBitmap(Uri.parse(mThumbUrl), 200);
            mThumb.setImageBitmap(photo);
        }else{
            mThumb.setImageResource(R.drawable.user_icon);
        }

        mDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ringtone != null)
                    ringtone.stop();
                handler.removeCallbacks(showIncoming);
                // Sends a payload such as {"action":"Decline","sessionId":12}. A JSONException is
                // only logged, and the signal is sent anyway.
                JSONObject data = new JSONObject();
                try {
                    data.put("action", "Decline");
                    data.put("sessionId", mSessionId);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                ChatData.sendSignal("Notify", data, mContext);
                finish();
            }
        });

        mAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ringtone != null)
                    ringtone.stop();
                handler.removeCallbacks(showIncoming);
                JSONObject data = new JSONObject();
                try {
                    data.put("action", "Answer");
                    data.put("sessionId", mSessionId);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                ChatData.sendSignal("Notify", data, mContext);
                // Unlike Decline, Answer does not finish the activity.
                startCall();
            }
        });


        try {
            // A failed lookup is only logged. The ringtone then stays null, and the loop blinks
            // the label without sound.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
        } catch (Exception e) {
            e.printStackTrace();
        }

        handler.postDelayed(showIncoming, 500);


    }

    /**
     * Back is ignored, so the user has to answer or decline.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Makes getIntent return the newest intent. Only "Cancel" closes the screen here, while
        // onCreate also accepts "Decline".
        setIntent(intent);
        String s = intent.getStringExtra("response");
        if("Cancel".equals(s))
            finish();
    }


    public void startCall() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the loop from touching views after destroy, and the ringtone with it.
        handler.removeCallbacks(showIncoming);
        if (ringtone != null)
            ringtone.stop();
    }
}
