/*
 * Shows one chat contact's profile: picture, organisation, last activity, phone and email, where
 * tapping the phone or email starts a call or an email chooser. onCreate reads the intent extras,
 * shows a cached picture at once and starts ImageDownloader to replace it. It then fills userInfo
 * synchronously through getUserInfo and getValue, which query the chat-user and user content
 * providers. userInfo is a positional list (name, last activity, organisation, cell, email) that
 * either stays empty or receives all five entries, and onCreate reads it by index. Back and the
 * home button both navigate up instead of finishing.
 */
package csir.cmore.chat;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.process.ChatProcessor;
import csir.cmore.lib.providers.ChatUserContract;
import csir.cmore.lib.providers.UserContract;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.lib.support.TimeAgo;
import csir.cmore.sync.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class UserInfoActivity extends Activity {

    /**
     * onCreate compares userInfo's size against this value; only a filled list of five entries
     * passes.
     */
    private static final int NUM_FIELDS = 2;

    private static final ChatUserContract CHAT_USER_CONTRACT = new ChatUserContract();
    private static final UserContract USER_CONTRACT = new UserContract();
    private Context mContext;

    private Long mLocalId;
    private Long mServerId;

    private String mIconUrl; 
    private String mTitle;
    private String mCreated;

    private ImageView userIcon;
    private ArrayList<String> userInfo;
    private TextView title, affiliation, cellphone, email, lastActive;
    private RelativeLayout cellphoneSection, emailSection;
    private ContentResolver mResolver;
    private AccountHelper ah;

    private Uri cameraPicUri = null;
    private Bitmap photo;

    /**
     * Size argument passed to BitmapHelper.readBitmap for both the cached picture and the
     * downloaded one.
     */
    private int mPicWidth = 250;

    private Helper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        userIcon = (ImageView) findViewById(R.id.info_userIcon);
        affiliation = (TextView) findViewById(R.id.user_info_affiliation);
        lastActive = (TextView) findViewById(R.id.user_info_lastactive);

        cellphoneSection = (RelativeLayout) findViewById(R.id.details4);
        emailSection = (RelativeLayout) findViewById(R.id.details5);

        cellphone = (TextView) findViewById(R.id.user_info_mobile);
        email = (TextView) findViewById(R.id.user_info_email);

        cellphone.setOnClickListener(phone_OnClick);
        email.setOnClickListener(email_OnClick);

        mContext = this;
        mResolver = getContentResolver();

        helper = new Helper(mContext);

        userInfo = new ArrayList<String>();

        Intent bundle = getIntent();

        // Missing long extras read as 0. mServerId is the group id that getUserInfo queries by and
        // that ImageDownloader looks up through ChatProcessor.
        mLocalId = bundle.getExtras().getLong("_id");
        mServerId = bundle.getExtras().getLong("serverId");
        mTitle = bundle.getExtras().getString("title");
        mCreated = bundle.getExtras().getString("created");
        mIconUrl = bundle.getExtras().getString("thumbFilePath");

        setTitle(mTitle);

        // The local thumbnail, if there is one, is shown at once; ImageDownloader may later
        // replace it or hide the view.
        if (mIconUrl != null) {
            cameraPicUri = Uri.parse(mIconUrl);
            photo = BitmapHelper.readBitmap(cameraPicUri, mPicWidth);

            userIcon.setImageBitmap(photo);

            cameraPicUri = null;
        } else
            userIcon.setImageResource(R.drawable.user_icon);

        // Runs in the background while getUserInfo below queries on the main thread; the two share
        // no results.
        new ImageDownloader().execute();

        getUserInfo(mServerId);

        // getUserInfo adds either nothing or all five entries, so this passes only when a matching
        // chat user was found.
        if (userInfo.size() > NUM_FIELDS) {
            affiliation.setText(userInfo.get(2));

            if (userInfo.get(1)!=null && !userInfo.get(1).isEmpty()){
                try {
                    // Expects timestamps in the pattern yyyy-MM-dd'T'HH:mm:ss with no zone; a
                    // ParseException leaves the label's text unchanged.
                    SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    Date t = sourceFormat.parse(userInfo.get(1));
                    String lastactivity = TimeAgo.getTimeAgo(t,mContext);
                    // TimeAgo may return null, which is shown as "Never seen".
                    lastActive.setText(lastactivity==null ? "Never seen" : lastactivity);
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
            }

            // The phone and email sections become visible only when their value is non-empty;
            // otherwise they keep the visibility set in the layout.
            if (userInfo.size() > 4) {
                if (userInfo.get(3) != null && !userInfo.get(3).isEmpty()) {
                    cellphone.setText(userInfo.get(3));

                    cellphoneSection.setVisibility(View.VISIBLE);
                }

                if (userInfo.get(4) != null && !userInfo.get(4).isEmpty()) {
                    email.setText(userInfo.get(4));

                    emailSection.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Builds a plain-text ACTION_SEND with the shown address as its single recipient, and lets the
     * user pick the app.
     */
    public void sendEmail() {
        Intent email_intent = new Intent(android.content.Intent.ACTION_SEND);
        email_intent.setType("text/plain");

        String send_email = email.getText().toString();

        String[] emails = new String[1];
        emails[0] = send_email;

        // Add to email routine
        email_intent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);

        // start the Email Chooser activity
        startActivity(Intent.createChooser(email_intent, "Send Email"));
    }

    public void callPhone() {
        // Dials whatever text the phone view holds, prefixed with tel:.
        String call = "tel:" + cellphone.getText();

        // start the Phone activity
        Intent call_intent = new Intent(Intent.ACTION_CALL, Uri.parse(call));

        // ACTION_CALL needs the call-phone permission; without it the SecurityException is printed
        // and nothing happens.
        try {
            startActivity(call_intent);
        } catch (SecurityException se) {
            se.printStackTrace();
        }
    }

    private class ImageDownloader extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Field initializers run when the task is constructed on the main thread, so this
         * ChatProcessor lookup is not part of the background work.
         */
        final Long mediaItemId = new ChatProcessor(mContext).findByServerId(mServerId).getIconServerId();
        final NetworkUtilities nu = new NetworkUtilities(mContext);

        @Override
        protected Bitmap doInBackground(Void... param) {
            Bitmap mBitmap = null;

            // When online, fetches a 250 by 250 cropped image by the user's icon media id; when
            // offline, rereads the cached local URL. When online with no icon id, the result is
            // null.
            if (helper.isConnected(mContext)) {
                if (mediaItemId != null && mediaItemId != 0) {
                    mBitmap = BitmapHelper.readBitmap(
                            Uri.parse(nu.getImageUrl(mediaItemId, 250, 250, "Crop")), mPicWidth);
                }
            } else {
                if (mIconUrl != null) {
                    mBitmap = BitmapHelper
                            .readBitmap(Uri.parse(mIconUrl), mPicWidth);
                }
            }

            return mBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result hides the picture entirely, including any cached or placeholder image
            // set in onCreate.
            if (result == null) {
                userIcon.setVisibility(View.GONE);
            } else {
                userIcon.setImageBitmap(result);
            }
        }
    }

    /**
     * Finds the other member of the chat group: rows whose serverUserGroupId matches and whose
     * userId differs from the signed-in account's. Only the first row is used, and its userId keys
     * three getValue lookups for organisation, cell and email.
     */
    private void getUserInfo(Long serverGroupId) {
        AccountHelper ah = new AccountHelper(this);

        Cursor c = null;

        final String[] projection = new String[] {
                "fullName",
                "lastActivity",
                "userId"};

        String mSelectionClause = "serverUserGroupId= ? AND userId <> ? ";

        final String[] mSelectionArgs = new String[] { serverGroupId.toString(),
                ah.getUserId().toString() };

        try {
            c = mResolver.query(CHAT_USER_CONTRACT.CONTENT_URI, projection, mSelectionClause,
                    mSelectionArgs, null);

            if (c != null) {
                if (c.moveToNext()) {
                    userInfo.add(c.getString(0));
                    userInfo.add(c.getString(1));
                    userInfo.add(getValue(c.getLong(2), "organisation"));
                    userInfo.add(getValue(c.getLong(2), "cell"));
                    userInfo.add(getValue(c.getLong(2), "email"));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns the named column of the first user row whose serverId matches, or null when no row
     * matches; the cursor is closed in every case.
     */
    private String getValue(Long serverUserId, String field) {
        Cursor c = null;

        String result = null;

        final String[] projection = new String[] { field };

        String mSelectionClause = "serverId= ?";

        String[] mSelectionArgs = new String[] { serverUserId.toString() };

        try {
            c = mResolver.query(USER_CONTRACT.CONTENT_URI, projection, mSelectionClause,
                    mSelectionArgs, null);

            if (c != null) {
                while (c.moveToNext()) {
                    result = c.getString(0);
                    break;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Goes to the parent activity declared for this one, rather than just finishing.
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.menu_group_info, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Only the home item is handled here, by navigating up; every other item goes to the
        // superclass.
        switch (item.getItemId()) {
        case android.R.id.home:
            NavUtils.navigateUpFromSameTask(this);

            break;
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private View.OnClickListener phone_OnClick = new View.OnClickListener() {
        public void onClick(View v) {
            callPhone();
        }
    };

    private View.OnClickListener email_OnClick = new View.OnClickListener() {
        public void onClick(View v) {
            sendEmail();
        }
    };
}
