package csir.cmore.sync.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.network.NetworkUtilities;

// This class implements AccountAuthenticator by extending
// AbstractAccountAuthenticator.  
public class Authenticator extends AbstractAccountAuthenticator {
    private static final String TAG = "Authenticator";

    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * The account is not created here. An intent for AuthenticatorActivity is returned together
     * with the response, so the activity can report the outcome to AccountManager.
     */
    @Override
    public Bundle addAccount(final AccountAuthenticatorResponse response, String accountType, final String authTokenType,
                             final String[] requiredFeatures, final Bundle options) {
        Log.v(TAG, "addAccount()");
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        Log.v(TAG, "confirmCredentials()");
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse r, String s) {
        Log.v(TAG, "editProperties()");
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account, final String authTokenType,
                               final Bundle loginOptions) throws NetworkErrorException {
        Log.d(TAG, "getAuthToken()");
        // If the caller requested an authToken type we don't support, then return an error
        if (!authTokenType.equals("csir.cmore.sync")) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }

        final AccountManager am = AccountManager.get(mContext);
        String password = am.getPassword(account);
        // "serverAddress" is the user-data key AuthenticatorActivity.finishLogin writes. It is
        // sent to the login screen below so a re-prompt targets the same server.
        String server = am.getUserData(account, "serverAddress");

        // If we have some password, then use it to try to log in
        if (!TextUtils.isEmpty(password)) {
            // With a stored password, a silent re-login is tried first. A network error or an
            // empty token falls through to the re-prompt below.
            try {
                NetworkUtilities nu = new NetworkUtilities(mContext);
                String authToken = nu.authenticate(account.name, password, server);
                if (TextUtils.isEmpty(authToken) == false) {
                    // Stores the token under the same "authtoken" key finishLogin uses, so both
                    // paths leave the account in the same state.
                    am.setUserData(account, "authtoken", authToken);
                    final Bundle result = new Bundle();
                    result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, "csir.cmore.sync");
                    result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                    return result;
                }
            } catch (NetworkErrorException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "Enter new credentials");
        // If we get here, then we couldn't access the user's password - so we
        // need to re-prompt them for their credentials. We do that by creating
        // an intent to display our AuthenticatorActivity panel.
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        // These extra keys match what AuthenticatorActivity.onCreate reads. A non-empty username
        // makes the activity treat this as re-entering credentials, not as a new account.
        intent.putExtra("username", account.name);
        intent.putExtra("serverAddress", server);
        intent.putExtra("authtokenType", authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        // mContext need not be an Activity, and starting an activity from a non-Activity context
        // needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }   

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // null means we don't support multiple authToken types
        Log.v(TAG, "getAuthTokenLabel()");
        return null;
    }    

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        // This call is used to query whether the Authenticator supports
        // specific features. We don't expect to get called, so we always
        // return false (no) for any queries.
        Log.v(TAG, "hasFeatures()");
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse r, Account account, String s, Bundle bundle) {
        // This call is used to update the locally stored credentials for an
        // account. It should never be called.
        Log.v(TAG, "updateCredentials()");
        return null;
    }
}
