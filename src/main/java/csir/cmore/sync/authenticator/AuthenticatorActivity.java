/*
 * Login screen for the sync account. It reads an optional username and server from the launching
 * intent, and the user can pick a server from a dialog that reports back through setServer. Login
 * runs in a background UserLoginTask, which reads the mUsername, mPassword and mServer fields and
 * calls onAuthenticationResult or onAuthenticationCancel when it ends. On success, finishLogin
 * creates the single device account or updates it, stores the token, returns the result to the
 * caller, starts user updates and requests an incident sync. A static customErrorMessage passes a
 * server-supplied error text from the task to showMessage.
 */
package csir.cmore.sync.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.sync.CmoreSyncApplication;
import csir.cmore.sync.ProgressFragment;
import csir.cmore.sync.R;
import csir.cmore.sync.network.UserClientActions;

import java.util.Arrays;
import java.util.List;

/**
 * Activity which displays login screen to the user.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity
        implements OnTagNotificationSelectInteraction {

    private static final String TAG = "AuthenticatorActivity";
    private static final IncidentContract INCIDENT_CONTRACT = new IncidentContract();
    /**
     * Static, so it is shared by all instances. The background task sets it only for a
     * NetworkErrorException with a non-empty message, and showMessage shows it once and then
     * clears it.
     */
    private static String customErrorMessage = null;

    private AccountManager mAccountManager;
    /**
     * Non-null only while a login task is running. Both result callbacks reset it.
     */
    private UserLoginTask mAuthTask = null;

    private TextView mMessage;
    private EditText mUsernameEdit;
    private EditText mPasswordEdit;

    /**
     * was the original caller asking for an entirely new account?
     */
    private boolean mRequestNewAccount = false;
    private String mUsername;
    /**
     * Stays null until the first handleLogin. showMessage relies on that to show the default
     * prompt on first display.
     */
    private String mPassword;
    private String mServer;
    private Button mServerButton;

    private ProgressFragment mProgressDialog = null;
    AccountHelper mAccountHelper;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mAccountHelper = new AccountHelper(this);
        mAccountManager = AccountManager.get(this);
        final Intent intent = getIntent();
        if (intent != null) {
            mUsername = intent.getStringExtra("username");
            mServer = intent.getStringExtra("serverAddress");
        }

        if (mServer == null) {
            mServer = getString(R.string.default_server);
        }
        // Authenticator.addAccount launches this screen without a username, so that path counts as
        // a new-account request. The getAuthToken re-prompt passes the account name, which turns
        // this off.
        mRequestNewAccount = TextUtils.isEmpty(mUsername);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_activity);

        mMessage = (TextView) findViewById(R.id.message);
        mUsernameEdit = (EditText) findViewById(R.id.username_edit);
        mPasswordEdit = (EditText) findViewById(R.id.password_edit);

        List<String> serverAddresses = Arrays.asList(getResources().getStringArray(R.array.server_addresses));
        mServerButton = (Button) findViewById(R.id.serverUrl);
        // server_addresses and server_array are parallel arrays, so one index picks both an
        // address and its label. An address not in the list gives -1 and a generic button text.
        int position = serverAddresses.indexOf(mServer);
        Log.d(TAG, "Server: " + position + " - " + mServer);
        String serverName = (position != -1) ? getResources().getStringArray(R.array.server_array)[position] : "Select Cmore server";
        mServerButton.setText(serverName);
        mServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServerDialogFragment serverDialog = new ServerDialogFragment();
                Bundle args = new Bundle();
                // The position is worked out again on each click because setServer may have
                // changed mServer since onCreate.
                int position = Arrays.asList(getResources().getStringArray(R.array.server_addresses)).indexOf(mServer);
                args.putInt("selection", position);
                args.putStringArray("serverNames", getResources().getStringArray(R.array.server_array));
                serverDialog.setArguments(args);
                serverDialog.show(getFragmentManager(), "Cmore Server");
            }
        });

        // Only one account per device is allowed: the screen closes at once, and the existing
        // account's syncs go on.
        if (mRequestNewAccount && mAccountHelper.getAccount() != null) {
            Toast.makeText(this, "You have a Cmore account registered on this device", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (!mRequestNewAccount)
            mUsernameEdit.setText(mUsername);

        if (!mRequestNewAccount) mPasswordEdit.requestFocus();

        // Syncs are stopped while the login screen is up. A successful finishLogin starts them
        // again through syncNow.
        CmoreSyncApplication.cancelAllSyncs();

        showMessage(false);
    }

    /**
     * Shows the login message matching the current input and the last result.
     */
    private void showMessage(boolean networkError) {
        // The order of checks matters. With no login attempt yet the default message wins, even
        // when networkError is true. A network error is reported before the field checks.
        if (mPassword == null) {
            mMessage.setText(R.string.login_default_message);
        } else if (networkError) {
            if(customErrorMessage != null && !customErrorMessage.isEmpty()) {
                mMessage.setText(customErrorMessage);
                customErrorMessage = null;
            } else {
                mMessage.setText(R.string.login_network_error);
            }
        } else if (TextUtils.isEmpty(mUsername)) {
            mMessage.setText(R.string.login_valid_user);
        } else if (TextUtils.isEmpty(mPassword)) {
            mMessage.setText(R.string.login_valid_password);
         } else if (mServer != null && TextUtils.isEmpty(mServer) == false) {
            mMessage.setText(R.string.login_valid_user_password);
        } else {
            mMessage.setText(R.string.login_valid_server);
        }

        // The colour comes from comparing the shown text with the default string: white only for
        // the default prompt, red for every other message.
        if(mMessage.getText().toString().equals(getResources().getString(R.string.login_default_message))) {
            mMessage.setTextColor(Color.WHITE);
        } else {
            mMessage.setTextColor(Color.RED);
        }
    }

    public void handleLogin(View view) {
        mUsername = mUsernameEdit.getText().toString();
        mPassword = mPasswordEdit.getText().toString();

        // If any field is empty, only a hint is shown and no network call is made. For example, a
        // username with an empty password shows login_valid_password.
        if (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword) || mServer == null || TextUtils.isEmpty(mServer)) {
            showMessage(false);
        } else {
            // Show a progress dialog, and kick off a background task to perform
            // the user login attempt.
            showProgress();
            mAuthTask = new UserLoginTask();
            Log.d(TAG, "Starting login task " + mUsername + " on " + mServer);
            // The activity is passed as params[0] and used there as the Context. The thread-pool
            // executor lets this task run alongside other AsyncTasks.
            mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        }
    }

    private void finishLogin(String authToken) {
        Log.d(TAG, "finishLogin()");
        // Only one account exists per device, so a later login reuses it. Its Account name stays
        // as first created, even if a different username was typed.
        Account account = mAccountHelper.getAccount();

        if (account == null) {
            // New accounts start with placeholder user data: "0" for ids and "" for text fields.
            account = new Account(mUsername, "csir.cmore.sync");
            // This is the magic that addAccount adds to the Accounts DB
            final Bundle userData = new Bundle();
            userData.putString("serverAddress", mServer);
            userData.putString("userClientId", "0");
            userData.putString("gcmRegId", "");

            userData.putString("username", mUsername);
            userData.putString("userId", "0");

            userData.putString("firstName", "");
            userData.putString("lastName", "");

            userData.putString("targetId", "0");
            userData.putString("targetType", "");

            // This stores the password and the user data bundle in one call, without going through
            // the account manager's add-account UI.
            mAccountManager.addAccountExplicitly(account, mPassword, userData);

            Log.i(TAG, "Created new account for " + mUsername + " on " + mServer);

        } else {
            // Password has most likely been updated
            mAccountManager.setPassword(account, mPassword);
        }

        // Now we tell our caller, could be the Android Account Manager or even our own application
        // that the process was successful

        mAccountManager.setUserData(account, "username", mUsername);
        // Runs for new and existing accounts alike. The "authtoken" key is the same one
        // Authenticator.getAuthToken writes after a background re-login.
        mAccountManager.setUserData(account, "serverAddress", mServer);
        mAccountManager.setUserData(account, "authtoken", authToken);

        Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mUsername);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "csir.cmore.sync");
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
        // This hands the bundle to the AccountAuthenticatorResponse that launched the screen.
        // setResult on the next line serves callers that used startActivityForResult.
        setAccountAuthenticatorResult(intent.getExtras());

        setResult(RESULT_OK, intent);

        // update the user, the user client and the share groups
        UserClientActions uca = new UserClientActions(this);
        // All three updates are asynchronous, so finish() below does not wait for them.
        uca.updateUserAsync();
        uca.updateUserClientAsync();
        uca.updateShareGroupsAsync();

        syncNow(this.getContentResolver(), account);

        finish();
    }

    /**
     * Static, so other code can use it with any account. Auto-sync is turned on only if it is off,
     * and a sync is requested only when none is pending, which avoids queuing duplicates.
     */
    public static void syncNow(ContentResolver cr, Account account) {
        // Enable automatic sync and request a sync unless one is already pending
        if (!ContentResolver.getSyncAutomatically(account, INCIDENT_CONTRACT.AUTHORITY)) {
            Log.d(TAG, "Enabling Incident Sync");
            ContentResolver.setSyncAutomatically(account, INCIDENT_CONTRACT.AUTHORITY, true);
        }
        if (!ContentResolver.isSyncPending(account, INCIDENT_CONTRACT.AUTHORITY)) {
            ContentResolver
                    .requestSync(account, INCIDENT_CONTRACT.AUTHORITY, new Bundle());
        }

    }

    /**
     * Called when the authentication process completes.
     */
    public void onAuthenticationResult(String authToken, boolean networkError) {

        // An empty token counts as failure, the same as null.
        boolean success = ((authToken != null) && (authToken.length() > 0));
        mAuthTask = null;
        hideProgress();

        if (success) {
            Log.i(TAG, "Successfully authenticated");
            finishLogin(authToken);
        } else {
            Log.e(TAG, "Failed to authenticate");
            // networkError decides between the network or server message and the input hints.
            showMessage(networkError);
        }
    }

    public void onAuthenticationCancel() {
        Log.i(TAG, "onAuthenticationCancel()");

        // A cancel only clears the task and the dialog. The message text is left unchanged.
        mAuthTask = null;
        hideProgress();
    }

    /**
     * Shows the progress UI for a lengthy operation.
     */
    private void showProgress() {
        // A new fragment is made on each call. hideProgress dismisses it and drops the reference.
        mProgressDialog = new ProgressFragment();
        mProgressDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Hides the progress UI for a lengthy operation.
     */
    private void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Represents an asynchronous login/registration task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Object, Void, String> {
        /**
         * Only a NetworkErrorException sets this. Any other exception returns a null token with
         * networkError false, so showMessage shows login_valid_user_password.
         */
        private boolean networkError = false;

        @Override
        protected String doInBackground(Object... params) {
            // We do the actual work of authenticating the user
            // in the NetworkUtilities class.
            String authToken = null;
            try {
                // params[0] must be a Context, or the cast fails. That would be caught below and
                // treated as a failed login.
                NetworkUtilities nu = new NetworkUtilities((Context) params[0]);
                authToken = nu.authenticate(mUsername, mPassword, mServer);
            }
            catch (NetworkErrorException ex){
                networkError = true;
                if(ex.getMessage() != null && !ex.getMessage().isEmpty()) {
                    customErrorMessage  = ex.getMessage();
                }
            }
            catch (Exception e) {
                Log.e(TAG, "UserLoginTask.doInBackground: failed to authenticate");
                Log.i(TAG, e.toString());
            }

            return authToken;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(final String authToken) {
            // On a successful authentication, call back into the Activity to
            // communicate the authToken (or null for an error).
            onAuthenticationResult(authToken, networkError);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onCancelled() {
            // If the action was canceled, then call back into the
            // activity to let it know.
            onAuthenticationCancel();
        }
    }

    @Override
    public void setServer(int server) {
        // The index must be valid for both parallel arrays. It sets the address used for login and
        // the label shown on the button.
        mServer = getResources().getStringArray(R.array.server_addresses)[server];
        mServerButton.setText(getResources().getStringArray(R.array.server_array)[server]);
    }
}
