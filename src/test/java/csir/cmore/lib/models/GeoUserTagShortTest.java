package csir.cmore.lib.models;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import csir.cmore.TestDatabase;
import csir.cmore.lib.process.GeoUserProcessor;
import csir.cmore.lib.process.TagShortProcessor;
import csir.cmore.lib.providers.TagContract;
import csir.cmore.lib.providers.TagShortContract;
import csir.cmore.lib.support.ISO8601;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GeoUserTagShortTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void emptyTables() {
        TestDatabase.wipe(context);
    }

    /** Parses a server array as GeoUserActions.getLatest does, dropping entries without an id. */
    private static List<GeoUser> geoUsers(String response) throws Exception {
        List<GeoUser> users = new ArrayList<>();
        JSONArray array = new JSONArray(response);
        for (int i = 0; i < array.length(); i++) {
            GeoUser user = new GeoUser();
            user.loadJson(array.getJSONObject(i));
            if (user.getServerId() != null)
                users.add(user);
        }
        return users;
    }

    private static String isoHoursAgo(int hours) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR, -hours);
        return ISO8601.fromCalendar(c);
    }

    @Test
    public void geoUsersFromTheServerAreSavedAndFoundBack() throws Exception {
        String iso = isoHoursAgo(1);
        List<GeoUser> users = geoUsers("[{id: 5, username: 'bob', affiliation: 1, clientType: 'MobileClient',"
                + " timestamp: '" + iso + "', geometry: {type: 'Point', coordinates: [28.23, -25.75, 1400]}},"
                + " {username: 'no id', geometry: {type: 'Point', coordinates: [28, -25, 0]}}]");
        assertEquals(1, users.size());

        GeoUserProcessor processor = new GeoUserProcessor(context);
        processor.saveEntities(users);
        processor.saveEntities(geoUsers("[{id: 5, username: 'bob', timestamp: '" + iso + "',"
                + " geometry: {type: 'Point', coordinates: [28.23, -25.75, 1400]}}]"));
        assertEquals(1, processor.getAll().size());

        GeoUser found = processor.findByServerId(5L);
        assertEquals("bob", found.getUsername());
        assertEquals(-25.75f, found.getLatitude(), 1e-4);
        assertEquals(28.23f, found.getLongitude(), 1e-4);
        assertEquals(1400, (int) found.getAltitude());
        assertEquals(new SimpleDateFormat(BaseCmoreEntity.DATE_FORMAT).format(ISO8601.toCalendar(iso).getTime()),
                found.getTimestamp());
    }

    @Test
    public void syncDeletesDropsGeoUsersOlderThanADay() throws Exception {
        GeoUserProcessor processor = new GeoUserProcessor(context);
        processor.saveEntities(geoUsers("[{id: 1, timestamp: '" + isoHoursAgo(30) + "'},"
                + " {id: 2, timestamp: '" + isoHoursAgo(2) + "'}]"));

        processor.syncDeletes();

        List<GeoUser> left = processor.getAll();
        assertEquals(1, left.size());
        assertEquals(2L, (long) left.get(0).getServerId());
    }

    @Test
    public void tagShortsResolveTheirTagsAndReadANullParentAsZero() throws Exception {
        ContentValues tag = new ContentValues();
        tag.put("serverId", 30);
        long localTag30 = ContentUris.parseId(context.getContentResolver().insert(TagContract.TAG_CONTRACT.CONTENT_URI, tag));

        // Parsed as TagShortActions.getTagShorts does.
        JSONArray array = new JSONArray("[{id: 1, tagId: 30, groupId: 7, parentTagId: null},"
                + " {id: 2, tagId: 31, groupId: 7, parentTagId: 30}, {tagId: 32, groupId: 7}]");
        List<TagShort> tagShorts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            TagShort ts = new TagShort();
            ts.loadJson(array.getJSONObject(i));
            if (ts.getServerId() != null)
                tagShorts.add(ts);
        }
        TagShortProcessor processor = new TagShortProcessor(context);
        processor.saveEntities(tagShorts);

        // The widget's query of the active share group.
        try (Cursor c = context.getContentResolver().query(TagShortContract.TAG_SHORT_CONTRACT.CONTENT_URI,
                TagShortContract.TAG_SHORT_CONTRACT.PROJECTION, "serverGroupId = ?", new String[]{"7"}, null)) {
            assertEquals(2, c.getCount());
        }

        TagShort top = processor.findByServerId(1L);
        assertEquals(0L, (long) top.getServerParentTagId());
        assertEquals(localTag30, (long) top.getTagId());

        TagShort child = processor.findByServerId(2L);
        assertEquals(30L, (long) child.getServerParentTagId());
        assertEquals(localTag30, (long) child.getParentTagId());
        JSONObject body = child.toJSONObject();
        assertEquals("{\"id\":2,\"tagId\":31,\"groupId\":7,\"parentTagId\":30}", body.toString());

        // A tag short made here under tag 30 is uploaded with its parent's server id.
        ContentValues local = new ContentValues();
        local.put("tagId", localTag30);
        local.put("parentId", localTag30);
        local.put("syncStatus", "upload");
        context.getContentResolver().insert(TagShortContract.TAG_SHORT_CONTRACT.CONTENT_URI, local);
        assertEquals(30L, (long) processor.getUploads().get(0).getServerParentTagId());
    }
}
