package csir.cmore;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.providers.BaseContract;
import csir.cmore.sync.SyncAdapter;
import csir.cmore.sync.network.UserClientActions;
import server.StandInServer;

import static org.junit.Assert.assertFalse;

/**
 * The server stand-in on a free loopback port with an account signed in to it, made the way the
 * login screen's finishLogin makes it, for tests of the jobs that follow a login.
 */
public final class TestServer {

    public final StandInServer server;
    public final String address;
    public final Account account;
    private final Context context;

    private TestServer(Context context, String username, String password) throws Exception {
        this.context = context;
        server = new StandInServer(new File("stubs/server"));
        address = "http://127.0.0.1:" + server.start(0) + "/za/cmore";
        String token = new NetworkUtilities(context).authenticate(username, password, address);
        account = new Account(username, "csir.cmore.sync");
        Bundle userData = new Bundle();
        userData.putString("serverAddress", address);
        userData.putString("userClientId", "0");
        userData.putString("gcmRegId", "");
        userData.putString("username", username);
        userData.putString("userId", "0");
        userData.putString("firstName", "");
        userData.putString("lastName", "");
        userData.putString("targetId", "0");
        userData.putString("targetType", "");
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

    /** Runs the sync adapter for each contract's authority as the sync manager runs it; a sync error fails. */
    public static void sync(Context context, Account account, BaseContract... contracts) {
        for (BaseContract contract : contracts) {
            SyncResult result = new SyncResult();
            new SyncAdapter(context).onPerformSync(account, new Bundle(), contract.AUTHORITY, null, result);
            assertFalse(result.toString(), result.hasError());
        }
    }

    public void sync(BaseContract... contracts) {
        sync(context, account, contracts);
    }

    /** The server's answer to GET /api/path with the account's token, a JSON object. */
    public JSONObject getObject(String path) throws Exception {
        return new JSONObject(new NetworkUtilities(context).httpGet(address + "/api/" + path));
    }

    /** The server's answer to GET /api/path with the account's token, a JSON list. */
    public JSONArray getList(String path) throws Exception {
        return new JSONArray(new NetworkUtilities(context).httpGet(address + "/api/" + path));
    }

    /** The server's values of the incident's tags, tag by tag, each in field order. */
    public List<String> tagValues(long incidentServerId) throws Exception {
        JSONArray tags = getList("message/tag?$filter=messageId eq " + incidentServerId);
        List<String> out = new ArrayList<>();
        for (int t = 0; t < tags.length(); t++) {
            JSONArray values = getList("message/tagvalue?$filter=messageTagId eq "
                    + tags.getJSONObject(t).getLong("id") + "&$orderby=tagMetaFieldId");
            for (int i = 0; i < values.length(); i++)
                out.add(values.getJSONObject(i).getString("value"));
        }
        return out;
    }
}
