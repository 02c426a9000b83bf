package server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The stand-in server's conventions as the app's network code relies on them.
 */
public class StandInServerTest {
    private static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");
    private final OkHttpClient mClient = new OkHttpClient();
    private StandInServer mServer;
    private String mBase;
    private String mToken;

    @Before
    public void setUp() throws Exception {
        mServer = new StandInServer(new File("stubs/server"));
        mBase = "http://127.0.0.1:" + mServer.start(0) + "/za/cmore";
        mToken = new JSONObject(login("demo", "demo").body().string()).getString("securityToken");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void loginChecksPasswordAndCallsNeedTheToken() throws Exception {
        Response wrong = login("demo", "wrong");
        assertEquals(401, wrong.code());
        assertTrue(wrong.body().string().length() > 0);

        Response noToken = mClient.newCall(new Request.Builder().url(mBase + "/api/Tag").build()).execute();
        assertEquals(401, noToken.code());
        assertEquals(200, call("GET", "/api/Tag", null).code());
    }

    @Test
    public void postedIncidentIsListedWithItsTagsUntilDiscarded() throws Exception {
        JSONObject incident = new JSONObject().put("description", "Fence").put("latitude", -25.7).put("longitude", 28.2)
                .put("tags", new JSONArray().put(new JSONObject().put("tagId", "10").put("values", new JSONArray()
                        .put(new JSONObject().put("tagMetaFieldId", 20).put("value", "Bug"))
                        .put(new JSONObject().put("tagMetaFieldId", 22).put("value", "Low")))));
        Response posted = call("POST", "/api/v2/messages/events", incident.toString());
        assertEquals(201, posted.code());
        JSONObject ids = new JSONObject(posted.body().string());
        long messageId = ids.getLong("messageId");
        JSONObject tag = ids.getJSONArray("messageTags").getJSONObject(0);

        String open = "/api/incident?$filter=messageId%20gt%20100%20and%20currentMsgStep/step/currentState/endState%20eq%20false"
                + "&$orderby=messageId%20desc&$top=150";
        JSONArray incidents = new JSONArray(call("GET", open, null).body().string());
        assertEquals(1, incidents.length());
        assertEquals(messageId, incidents.getJSONObject(0).getLong("messageId"));
        assertEquals("Issue", incidents.getJSONObject(0).getJSONArray("tags").getJSONObject(0).getString("tag"));

        JSONArray values = new JSONArray(call("GET", "/api/message/tagvalue?$filter=messageTagId%20ge%20"
                + tag.getLong("messageTagId"), null).body().string());
        assertEquals(2, values.length());
        assertEquals(tag.getJSONArray("messageTagValueIds").getLong(1), values.getJSONObject(1).getLong("id"));
        assertEquals("Low", values.getJSONObject(1).getString("value"));

        call("POST", "/api/Workflow/AddMessageStep", "{\"messageId\":" + messageId + ",\"stepId\":3}");
        assertEquals(0, new JSONArray(call("GET", open, null).body().string()).length());
    }

    @Test
    public void postAnswersBareIdAndPatchAnswers204() throws Exception {
        Response posted = call("POST", "/api/chat", "{\"text\":\"hi\",\"userGroupId\":108}");
        String id = posted.body().string();
        assertTrue(id, id.matches("\\d+"));

        Response patched = call("PATCH", "/api/Chat/" + id, "{\"text\":\"hello\"}");
        assertEquals(204, patched.code());
        assertEquals("hello", new JSONObject(call("GET", "/api/chat?id=" + id, null).body().string()).getString("text"));
    }

    @Test
    public void commentFileIsServedByMedia() throws Exception {
        byte[] audio = {1, 2, 3, 0, (byte) 255};
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("rootMessageId", "100").addFormDataPart("description", "SOS Incident Audio")
                .addFormDataPart("file", "7.amr", RequestBody.create(MediaType.parse("audio/amr"), audio)).build();
        Response posted = mClient.newCall(new Request.Builder().url(mBase + "/api/comment")
                .header("Authorization", "Token " + mToken).post(body).build()).execute();
        assertEquals(201, posted.code());

        JSONObject comment = new JSONArray(call("GET", "/api/comment?$filter=messageId%20eq%20" + posted.body().string(), null)
                .body().string()).getJSONObject(0);
        assertEquals(100, comment.getLong("rootMessageId"));
        long media = comment.getJSONObject("mediaItem").getLong("mediaItemId");
        assertArrayEquals(audio, call("GET", "/Media/" + media + "?metadata=true&upscale=false", null).body().bytes());
        assertEquals(404, call("GET", "/Media/" + (media + 1000), null).code());
    }

    private Response login(String username, String password) throws IOException {
        RequestBody form = new FormBody.Builder().add("username", username).add("password", password)
                .add("clientType", "MobileClient").add("uniqueId", "TEST _ device _ 1").build();
        return mClient.newCall(new Request.Builder().url(mBase + "/api/token/login").post(form).build()).execute();
    }

    private Response call(String method, String path, String json) throws IOException {
        return mClient.newCall(new Request.Builder().url(mBase + path).header("Authorization", "Token " + mToken)
                .method(method, json == null ? null : RequestBody.create(JSON, json)).build()).execute();
    }
}
