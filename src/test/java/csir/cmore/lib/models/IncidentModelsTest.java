package csir.cmore.lib.models;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import csir.cmore.TestDatabase;
import csir.cmore.lib.process.CommentProcessor;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.MessageStepProcessor;
import csir.cmore.lib.process.MessageTagProcessor;
import csir.cmore.lib.process.StepProcessor;
import csir.cmore.lib.providers.BaseContract;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.providers.StateContract;
import csir.cmore.lib.providers.StepContract;
import csir.cmore.lib.providers.TagContract;
import csir.cmore.lib.providers.TagValueContract;
import csir.cmore.lib.support.ISO8601;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class IncidentModelsTest {

    private static final String ISO = "2020-01-31T14:05:00+02:00";
    private static final String INCIDENT_101 = "{messageId: 101, userId: 7, messageType: 'Incident',"
            + " description: 'Fire at the gate', dateOccurred: '" + ISO + "', accuracy: 12.5, ownerGroupId: 3,"
            + " nearestTown: 'Pretoria', geometry: {type: 'Point', coordinates: [28.25, -25.75, 1400]},"
            + " tags: [{tagId: 30, tag: 'Fire'}]}";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Before
    public void emptyTables() {
        TestDatabase.wipe(context);
    }

    private long insert(BaseContract contract, ContentValues values) {
        return ContentUris.parseId(resolver.insert(contract.CONTENT_URI, values));
    }

    private long insertTag(long serverId, String name) {
        ContentValues tag = new ContentValues();
        tag.put("serverId", serverId);
        tag.put("name", name);
        return insert(TagContract.TAG_CONTRACT, tag);
    }

    private static String local(String iso) throws Exception {
        return new SimpleDateFormat(BaseCmoreEntity.DATE_FORMAT).format(ISO8601.toCalendar(iso).getTime());
    }

    /** Parses a server array as IncidentActions.getIncidents does: last to first, dropping bad entries. */
    private static List<Incident> incidents(String response) throws JSONException {
        List<Incident> incidents = new ArrayList<>();
        JSONArray array = new JSONArray(response);
        for (int i = array.length() - 1; i >= 0; i--) {
            try {
                Incident incident = new Incident();
                incident.loadJson(array.getJSONObject(i));
                incidents.add(incident);
            } catch (JSONException ex) {
                // dropped, as in getIncidents
            }
        }
        return incidents;
    }

    private Incident saveServerIncident101() throws Exception {
        IncidentProcessor processor = new IncidentProcessor(context);
        processor.saveEntities(incidents("[" + INCIDENT_101 + "]"));
        return processor.findByServerId(101L);
    }

    @Test
    public void incidentsFromTheServerAreSavedAndReadBack() throws Exception {
        List<Incident> parsed = incidents("[" + INCIDENT_101 + ", {description: 'no messageId'}]");
        assertEquals(1, parsed.size());
        assertEquals("Fire", parsed.get(0).getTags().getJSONObject(0).getString("tag"));

        IncidentProcessor processor = new IncidentProcessor(context);
        processor.saveEntities(parsed);
        processor.saveEntities(incidents("[" + INCIDENT_101 + "]"));
        assertEquals(1, processor.getAll().size());

        Incident found = processor.findByServerId(101L);
        assertEquals("Fire at the gate", found.getDescription());
        assertEquals(local(ISO), found.getTimestamp());
        assertEquals(-25.75f, found.getLatitude(), 0);
        assertEquals(28.25f, found.getLongitude(), 0);
        assertEquals(1400, (int) found.getAltitude());
        assertEquals(12.5f, found.getAccuracy(), 0);
        assertEquals(7L, (long) found.getUserId());
        assertEquals("Pretoria", found.getNearestTown());
        assertEquals("synchronised", found.getSyncStatus());

        // A server message tag links the stored incident to its first tag.
        long fire = insertTag(30, "Fire");
        MessageTag messageTag = new MessageTag();
        messageTag.loadJson(new JSONObject("{id: 900, tagId: 30, messageId: 101}"));
        new MessageTagProcessor(context).saveEntities(Arrays.asList(messageTag));
        assertEquals(fire, (long) found.firstTag(context).getId());
    }

    @Test
    public void aNewIncidentIsPostedWithItsTagsAndValuesInStoredOrder() throws Exception {
        // Stored as CreateIncidentActivity does: IncidentData.insert, then the form's values.
        ContentValues values = new ContentValues();
        values.put("description", "Flooded road");
        values.put("local", true);
        values.put("latitude", "-25.75");
        values.put("longitude", "28.25");
        values.put("altitude", "1400");
        values.put("accuracy", "12.5");
        values.put("ownerGroupId", 3);
        values.put("timestamp", "2020-01-31T14:05:00");
        values.put("syncStatus", "upload");
        long id = insert(IncidentContract.INCIDENT_CONTRACT, values);

        long flood = insertTag(31, "Flood");
        long fire = insertTag(30, "Fire");
        long[] messageTags = new long[2];
        long[] tagIds = {flood, fire};
        for (int i = 0; i < 2; i++) {
            ContentValues mt = new ContentValues();
            mt.put("tagId", tagIds[i]);
            mt.put("messageId", id);
            mt.put("syncStatus", "upload");
            messageTags[i] = insert(MessageTagContract.MESSAGE_TAG_CONTRACT, mt);
        }
        for (String[] v : new String[][]{{"5", "deep"}, {"6", null}}) {
            ContentValues tv = new ContentValues();
            tv.put("messageTagId", messageTags[0]);
            tv.put("serverTagFieldId", v[0]);
            tv.put("value", v[1]);
            insert(TagValueContract.TAG_VALUE_CONTRACT, tv);
        }

        List<Incident> uploads = new IncidentProcessor(context).getUploads();
        assertEquals(1, uploads.size());
        Incident incident = uploads.get(0);
        assertEquals("Flood", incident.firstTag(context).getName());

        Calendar cal = Calendar.getInstance();
        cal.setTime(new SimpleDateFormat(BaseCmoreEntity.DATE_FORMAT).parse("2020-01-31T14:05:00"));
        assertEquals("{\"clientId\":" + id + ",\"description\":\"Flooded road\",\"dateOccurred\":\""
                + ISO8601.fromCalendar(cal) + "\",\"latitude\":-25.75,\"longitude\":28.25,\"altitude\":1400,"
                + "\"accuracy\":12.5,\"ownerGroupId\":3,\"uploadType\":\"Mobile\","
                + "\"tags\":[{\"tagId\":31,\"values\":[{\"tagMetaFieldId\":5,\"value\":\"deep\"}]},"
                + "{\"tagId\":30,\"values\":[]}]}", incident.toCompleteJSON(context).toString());

        // An SOS incident stored without tags or position sends only its text.
        ContentValues sos = new ContentValues();
        sos.put("description", "SOS!");
        sos.put("local", true);
        Incident bare = new IncidentProcessor(context).findById(insert(IncidentContract.INCIDENT_CONTRACT, sos));
        assertNull(bare.firstTag(context));
        JSONObject body = bare.toCompleteJSON(context);
        assertEquals("SOS!", body.getString("description"));
        assertEquals(0, body.getJSONArray("tags").length());
        assertFalse(body.has("latitude") || body.has("dateOccurred") || body.has("ownerGroupId"));
    }

    @Test
    public void commentsFromTheServerFindTheirIncidentAndDescribeTheirMedia() throws Exception {
        long incidentId = saveServerIncident101().getId();

        // Parsed as CommentActions.getComments does.
        JSONArray array = new JSONArray("[{messageId: 501, rootMessageId: 101, userId: 7, description: 'look',"
                + " dateOccurred: '" + ISO + "', mediaItem: {mediaItemId: 77, mediaType: 'Image',"
                + " mediaSubType: 'jpeg', filePath: '/media/photo.jpg'}},"
                + " {messageId: 502, rootMessageId: 101, userId: 8, description: 'just text'}]");
        List<Comment> comments = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Comment comment = new Comment();
            comment.loadJson(array.getJSONObject(i));
            comment.setDisplayname("bob");
            comments.add(comment);
        }
        CommentProcessor processor = new CommentProcessor(context);
        processor.saveEntities(comments);

        Comment photo = processor.findByServerId(501L);
        assertEquals(incidentId, (long) photo.getRootId());
        assertEquals(101L, (long) photo.getServerRootId());
        assertEquals(7L, (long) photo.getUserId());
        assertEquals("bob", photo.getDisplayname());
        assertEquals(local(ISO), photo.getTimestamp());
        assertEquals(77L, (long) photo.getMediaItemId());
        assertEquals("Image", photo.getMediaItemType());
        assertEquals("/media/photo.jpg", new JSONObject(photo.getMediaItem()).getString("filePath"));

        Comment text = processor.findByServerId(502L);
        assertEquals("just text", text.getDescription());
        assertNull(text.getMediaItem());
        assertNull(text.getMediaItemId());
        assertNull(text.getMediaItemType());
    }

    @Test
    public void aMessageStepSetsItsIncidentsStateAndKeepsTheRest() throws Exception {
        long incidentId = saveServerIncident101().getId();
        ContentValues state = new ContentValues();
        state.put("serverId", 8);
        state.put("name", "Closed");
        insert(StateContract.STATE_CONTRACT, state);
        ContentValues step = new ContentValues();
        step.put("serverId", 3);
        step.put("currentStateId", 8);
        insert(StepContract.STEP_CONTRACT, step);

        // Parsed as MessageStepActions.getMessageSteps does.
        MessageStep messageStep = new MessageStep();
        messageStep.loadJson(new JSONObject("{id: 70, messageId: 101, stepId: 3, userId: 7, comment: 'done'}"));
        MessageStepProcessor processor = new MessageStepProcessor(context);
        processor.saveEntities(Arrays.asList(messageStep));

        assertEquals(incidentId, (long) processor.findByServerId(70L).getMessageId());
        Step saved = (Step) new StepProcessor(context).getAll().get(0);
        assertEquals(70L, (long) saved.getStepMessages(context).get(0).getServerId());

        Incident incident = new IncidentProcessor(context).findById(incidentId);
        assertEquals("Closed", incident.getCurrentState());
        assertEquals("Fire at the gate", incident.getDescription());
        assertEquals(-25.75f, incident.getLatitude(), 0);
        assertEquals(3, incident.toJSONObject().getInt("ownerGroupId"));
        assertEquals("Pretoria", incident.getNearestTown());
    }
}
