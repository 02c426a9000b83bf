package csir.cmore;

import android.accounts.Account;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.providers.BaseContract;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The parts of a phone that Robolectric leaves out or plays otherwise (the sync manager, the media
 * scanner, the widget host, the camera, the GPS), and reading the views that the screens show.
 */
public final class TestDevice {

    /** Robolectric has no sync manager; the tests run each sync at once, so none is pending. */
    @Implements(ContentResolver.class)
    public static class ShadowSyncManager extends ShadowContentResolver {
        @Implementation
        protected static boolean isSyncPending(Account account, String authority) {
            return false;
        }
    }

    /** The platform ignores an update of the invalid widget id 0; Robolectric's throws. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                super.updateAppWidget(appWidgetId, views);
        }
    }

    /** The platform's media scanner, which Android 11+ asks to index a camera's file:// output. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The sync adapters of the contracts' authorities, as the system registers them from the manifest. */
    public static void registerSyncAdapters(BaseContract... contracts) {
        SyncAdapterType[] types = new SyncAdapterType[contracts.length];
        for (int i = 0; i < contracts.length; i++)
            types[i] = SyncAdapterType.newKey(contracts[i].AUTHORITY, CmoreConstants.ACCOUNT_TYPE);
        ShadowContentResolver.setSyncAdapterTypes(types);
    }

    /** A GPS fix taken now at the place, 1400 m high and 5 m accurate. */
    public static Location gpsFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(1400);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** Idles the main looper until done holds, for up to 30 s of other threads' work. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The row views of a list, made as the list makes them. */
    public static List<View> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(adapter.getView(i, null, list));
        return rows;
    }

    /** The item view of a row of a list, bound as the list binds it. */
    public static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Answers the camera started last with a picture at the path it asks for. */
    public static Uri answerCamera(Activity activity) throws Exception {
        Intent camera = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri picture = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(new File("src/main/res/drawable/map_marker.png").toPath(), new File(picture.getPath()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        return picture;
    }
}
