package csir.cmore.sync.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import csir.cmore.TestDatabase;
import csir.cmore.lib.models.IssueMessage;
import csir.cmore.lib.models.MessageTag;
import csir.cmore.lib.process.IssueMessageProcessor;
import csir.cmore.lib.process.MessageTagProcessor;
import csir.cmore.lib.process.TagProcessor;
import csir.cmore.lib.providers.*;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Before
    public void emptyTables() {
        TestDatabase.wipe(context);
    }

    private long insert(BaseContract contract, ContentValues values) {
        return ContentUris.parseId(resolver.insert(contract.CONTENT_URI, values));
    }

    @Test
    public void everyContractIsServedByItsDeclaredProvider() {
        BaseContract[] contracts = {ChatContract.CHAT_CONTRACT, ChatMessageContract.CHAT_MESSAGE_CONTRACT,
                ChatUserContract.CHAT_USER_CONTRACT, CommentContract.COMMENT_CONTRACT,
                GeoUserContract.GEO_USER_CONTRACT, IncidentContract.INCIDENT_CONTRACT,
                InterestContract.INTEREST_CONTRACT, IssueMessageContract.ISSUE_MESSAGE_CONTRACT,
                MessageStepContract.MESSAGE_STEP_CONTRACT, MessageTagContract.MESSAGE_TAG_CONTRACT,
                NotificationContract.NOTIFICATION_CONTRACT, ResourceContract.RESOURCE_CONTRACT,
                StateContract.STATE_CONTRACT, StepContract.STEP_CONTRACT, TagContract.TAG_CONTRACT,
                TagDomainContract.TAG_DOMAIN_CONTRACT, TagFieldContract.TAG_FIELD_CONTRACT,
                TagFieldLookupContract.TAG_FIELD_LOOKUP_CONTRACT, TagShortContract.TAG_SHORT_CONTRACT,
                TagValueContract.TAG_VALUE_CONTRACT, UserContract.USER_CONTRACT, WorkflowContract.WORKFLOW_CONTRACT};
        for (BaseContract contract : contracts) {
            ContentValues values = new ContentValues();
            values.put("serverId", 42);
            values.put("syncStatus", "upload");
            long id = insert(contract, values);
            Uri item = ContentUris.withAppendedId(contract.CONTENT_URI, id);
            assertEquals(contract.CONTENT_ITEM_TYPE, resolver.getType(item));

            values.put("syncStatus", "uploaded");
            assertEquals(contract.LIST_NAME, 1, resolver.update(item, values, null, null));
            if (contract != IssueMessageContract.ISSUE_MESSAGE_CONTRACT) {
                try (Cursor c = resolver.query(item, null, "syncStatus = ?", new String[]{"uploaded"}, null)) {
                    assertEquals(contract.LIST_NAME, 1, c.getCount());
                }
            }
            assertEquals(contract.LIST_NAME, 1,
                    resolver.delete(contract.CONTENT_URI, "serverId = ?", new String[]{"42"}));
        }
    }

    @Test
    public void sortOrderCarriesTheProcessorsLimit() {
        for (long serverId : new long[]{7, 30, 12}) {
            ContentValues values = new ContentValues();
            values.put("serverId", serverId);
            values.put("name", "tag" + serverId);
            insert(TagContract.TAG_CONTRACT, values);
        }
        TagProcessor processor = new TagProcessor(context);
        assertEquals(30, processor.getLatestServerId());
        assertEquals(7, processor.getFirstServerId());
        assertEquals("tag12", processor.findByServerId(12L).getName());
    }

    @Test
    public void messageTagsCarryTheirTagsName() {
        ContentValues tag = new ContentValues();
        tag.put("serverId", 3);
        tag.put("name", "Fire");
        long tagId = insert(TagContract.TAG_CONTRACT, tag);
        ContentValues link = new ContentValues();
        link.put("serverId", 9);
        link.put("syncStatus", "synchronised");
        link.put("tagId", tagId);
        link.put("messageId", 5);
        long linkId = insert(MessageTagContract.MESSAGE_TAG_CONTRACT, link);

        MessageTagProcessor processor = new MessageTagProcessor(context);
        assertEquals("Fire", processor.findByServerId(9L).getTagName());
        assertEquals(linkId, processor.getLocalId(9L));
        List<MessageTag> byTag = processor.findByTagId(tagId);
        assertEquals(1, byTag.size());
        assertEquals(Long.valueOf(5), byTag.get(0).getMessageId());

        // the incident details' query: own columns unqualified, sorted by the joined name
        try (Cursor c = resolver.query(MessageTagContract.MESSAGE_TAG_CONTRACT.CONTENT_URI,
                MessageTagContract.MESSAGE_TAG_CONTRACT.PROJECTION, "messageId = ? AND a.syncStatus <> ?",
                new String[]{"5", "delete"}, "name ASC")) {
            assertTrue(c.moveToFirst());
            assertEquals("Fire", c.getString(MessageTagContract.NUM_JOIN_TAG_NAME));
        }
    }

    @Test
    public void issueMessagesCarryTheirIncidentsColumns() {
        ContentValues incident = new ContentValues();
        incident.put("description", "Broken 50% pipe");
        incident.put("timestamp", "2026-01-02T03:04:05");
        incident.put("currentState", "Open");
        incident.put("commentCount", 2);
        long incidentId = insert(IncidentContract.INCIDENT_CONTRACT, incident);
        ContentValues issue = new ContentValues();
        issue.put("messageId", incidentId);
        issue.put("serverId", 77);
        issue.put("issueCategory", "Water");
        long issueId = insert(IssueMessageContract.ISSUE_MESSAGE_CONTRACT, issue);

        IssueMessage found = IssueMessage.findByMessageId(context, incidentId);
        assertEquals(Long.valueOf(issueId), found.getId());
        assertEquals(Long.valueOf(issueId), new IssueMessageProcessor(context).findByServerId(77L).getId());

        // the issue list's query: unqualified _id, a search on the incident's description
        String[] projection = IssueMessageContract.ISSUE_MESSAGE_CONTRACT.PROJECTION;
        try (Cursor c = resolver.query(IssueMessageContract.ISSUE_MESSAGE_CONTRACT.CONTENT_URI, projection,
                "description LIKE ? ESCAPE '^' AND issueCategory = ?", new String[]{"%50^%%", "Water"},
                "timestamp DESC")) {
            assertTrue(c.moveToFirst());
            assertEquals(issueId, c.getLong(0));
            assertEquals("Broken 50% pipe", c.getString(IssueMessageContract.NUM_DESCRIPTION));
            assertEquals("Open", c.getString(IssueMessageContract.NUM_CURRENT_STATE));
            assertEquals(2, c.getInt(IssueMessageContract.NUM_COMMENTCOUNT));
        }
    }
}
