package csir.cmore.sync.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import csir.cmore.TestDevice;
import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.sync.R;
import csir.cmore.sync.network.UserClientActions;
import server.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login screen, the account it creates and the token refresh, against the server stand-in
 * started in-process on a free port. AsyncTasks run on the calling thread; their results are
 * delivered when the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LoginTest.ShadowAuthenticatingAccountManager.class, TestDevice.ShadowSyncManager.class})
public class LoginTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AccountManager am = AccountManager.get(context);
    private StandInServer server;
    private String baseUrl;

    /**
     * Robolectric's AccountManager answers blockingGetAuthToken from its own token map and never
     * asks the app's authenticator; this plays the system's part and asks the Authenticator.
     */
    @Implements(AccountManager.class)
    public static class ShadowAuthenticatingAccountManager extends ShadowAccountManager {
        @Implementation
        @Override
        protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
            try {
                Bundle result = new Authenticator(RuntimeEnvironment.getApplication())
                        .getAuthToken(null, account, authTokenType, null);
                return result.getString(AccountManager.KEY_AUTHTOKEN);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(new File("stubs/server"));
        baseUrl = "http://127.0.0.1:" + server.start(0) + "/za/cmore";
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static AuthenticatorActivity submit(AuthenticatorActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.username_edit)).setText(username);
        ((EditText) activity.findViewById(R.id.password_edit)).setText(password);
        activity.findViewById(R.id.login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static AuthenticatorActivity open(Intent intent) {
        return Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
    }

    private static AuthenticatorActivity login(String server, String username, String password) {
        return submit(open(new Intent().putExtra("serverAddress", server)), username, password);
    }

    private static String message(AuthenticatorActivity activity) {
        return ((TextView) activity.findViewById(R.id.message)).getText().toString();
    }

    private Account addAccount(String... userData) {
        Account account = new Account("demo", "csir.cmore.sync");
        Bundle data = new Bundle();
        data.putString("serverAddress", baseUrl);
        for (int i = 0; i < userData.length; i += 2) {
            data.putString(userData[i], userData[i + 1]);
        }
        am.addAccountExplicitly(account, "demo", data);
        return account;
    }

    @Test
    public void loginCreatesTheAccountFromTheServersAnswers() {
        AuthenticatorActivity activity = login(baseUrl, "demo", "demo");

        assertTrue(activity.isFinishing());
        AccountHelper helper = new AccountHelper(context);
        Account account = helper.getAccount();
        assertEquals("demo", account.name);
        assertEquals("demo", am.getPassword(account));
        assertEquals(baseUrl, helper.getBaseUrl());
        assertFalse(am.getUserData(account, "authtoken").isEmpty());
        assertEquals(Long.valueOf(1), helper.getUserId());
        assertEquals("Demo", am.getUserData(account, "firstName"));
        assertEquals("User", am.getUserData(account, "lastName"));
        assertArrayEquals(new String[]{"2", "1"}, helper.getShareGroupIds());
        assertEquals("Operations", helper.getActiveShareGroupName());
        assertTrue(helper.getClientId() > 0);
        assertTrue(ContentResolver.getSyncAutomatically(account, new IncidentContract().AUTHORITY));
    }

    @Test
    public void failedLoginShowsTheServersTextOrTheNetworkError() throws Exception {
        AuthenticatorActivity activity = login(baseUrl, "demo", "wrong");
        assertFalse(activity.isFinishing());
        assertEquals("The user name or password is incorrect.", message(activity));

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        activity = login("http://127.0.0.1:" + closedPort + "/za/cmore", "demo", "demo");
        assertFalse(activity.isFinishing());
        assertEquals(context.getString(R.string.login_network_error), message(activity));
        assertEquals(0, am.getAccountsByType("csir.cmore.sync").length);
    }

    @Test
    public void loginWithAnEmptyFieldSaysWhichIsMissing() {
        assertEquals(context.getString(R.string.login_valid_password), message(login(baseUrl, "demo", "")));
        assertEquals(context.getString(R.string.login_valid_user), message(login(baseUrl, "", "demo")));
    }

    @Test
    public void addAccountWithAnAccountClosesAndLeavesItsSyncOn() {
        Account account = addAccount();
        ContentResolver.setSyncAutomatically(account, new IncidentContract().AUTHORITY, true);

        assertTrue(open(new Intent()).isFinishing());
        assertTrue(ContentResolver.getSyncAutomatically(account, new IncidentContract().AUTHORITY));
    }

    @Test
    public void expiredTokenIsRenewedWithTheStoredPasswordAndTheRequestRetried() {
        Account account = addAccount("authtoken", "expired");

        new UserClientActions(context).updateUser();

        assertEquals("1", am.getUserData(account, "userId"));
        assertNotEquals("expired", am.getUserData(account, "authtoken"));
        assertEquals("0", am.getUserData(account, "tokenCounter"));
    }

    @Test
    public void afterThreeFailedRefreshesTheLoginOpensForTheSameAccount() {
        Account account = addAccount("authtoken", "expired", "tokenCounter", "3");

        new UserClientActions(context).updateUser();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AuthenticatorActivity activity = open(intent);
        assertFalse(activity.isFinishing());
        assertEquals("demo", ((EditText) activity.findViewById(R.id.username_edit)).getText().toString());

        submit(activity, "demo", "demo");
        assertTrue(activity.isFinishing());
        assertEquals("0", am.getUserData(account, "tokenCounter"));
        assertNotEquals("expired", am.getUserData(account, "authtoken"));
        assertEquals(1, am.getAccountsByType("csir.cmore.sync").length);
    }
}
