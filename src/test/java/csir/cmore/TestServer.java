package csir.cmore;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import java.io.File;

import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.sync.network.UserClientActions;
import server.StandInServer;

/**
 * The server stand-in on a free loopback port with an account signed in to it, made the way the
 * login screen's finishLogin makes it, for tests of the jobs that follow a login.
 */
public final class TestServer {

    public final StandInServer server;
    public final String address;
    public final Account account;

    private TestServer(Context context, String username, String password) throws Exception {
        server = new StandInServer(new File("stubs/server"));
        address = "http://127.0.0.1:" + server.start(0) + "/za/cmore";
        String token = new NetworkUtilities(context).authenticate(username, password, address);
        account = new Account(username, "csir.cmore.sync");
        Bundle userData = new Bundle();
        userData.putString("serverAddress", address);
        userData.putString("username", username);
        userData.putString("authtoken", token);
        AccountManager.get(context).addAccountExplicitly(account, password, userData);
        UserClientActions userClientActions = new UserClientActions(context);
        userClientActions.updateUser();
        userClientActions.updateShareGroups();
    }

    /**
     * Starts a fresh server from the seed and signs the user in; call stop() after the test.
     */
    public static TestServer signIn(Context context, String username, String password) throws Exception {
        TestDatabase.wipe(context);
        return new TestServer(context, username, password);
    }

    public void stop() {
        server.stop();
    }
}
