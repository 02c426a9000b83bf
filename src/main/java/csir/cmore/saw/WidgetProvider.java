package csir.cmore.saw;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import csir.cmore.lib.AccountHelper;
import csir.cmore.sync.R;

/**
 * Widget provider whose grid is filled by GridWidgetService. Taps on grid items and on the gear
 * button come back here as broadcasts and open activities.
 */
public class WidgetProvider extends AppWidgetProvider{

    public static final String TAG = "WidgetProvider";
    public static final String ACTION_ONCLICK = "csir.cmore.saw.WidgetProvider.ACTION_ONCLICK";
    public static final String ACTION_CHANGE_GROUP = "csir.cmore.saw.WidgetProvider.ACTION_CHANGE_GROUP";
    public static final String ACTION_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";
    public static int WIDGET_ID = 0;

    public static final String EXTRA_ITEM = "Item";
    public static final String EXTRA_ID = "TagId";
    public static final String EXTRA_CHILDREN = "ChildrenIds";
    public static final String EXTRA_LABEL = "Label";
    public static final String FIRST_RUN = "FirstRun";

    public static String widgetTitle;

    public static boolean invalidate = false;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        Log.d(TAG, "onUpdate ");

        AccountHelper accountHelper = new AccountHelper(context);
        // Only the first id of the batch is kept. onReceive later copies it into the account
        // helper.
        WIDGET_ID = appWidgetIds[0];

        // Falls back to "No Account" when no account exists yet. Otherwise it shows the active
        // share group's name.
        widgetTitle = accountHelper.getAccount()==null?"No Account":accountHelper.getActiveShareGroupName();

        // Perform this loop procedure for each App Widget that belongs to this provider
        final RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        for (int appWidgetId : appWidgetIds) {
            // Specify the service to provide data for the collection widget; the appWidgetId
            // is embedded in the data URI.
            final Intent intent = new Intent(context, GridWidgetService.class);

            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Filter matching ignores extras, so the intent's own URI is set as its data. This
            // keeps each widget id's adapter intent distinct instead of all ids sharing one.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            widgetView.setRemoteAdapter(appWidgetId, R.id.tagGridView, intent);

            // Set the empty view to be displayed if the collection is empty.
            widgetView.setEmptyView(R.id.tagGridView, R.id.empty_view);
            widgetView.setTextViewText(R.id.widget_title, widgetTitle);

            final Intent onClickIntent = new Intent(context, WidgetProvider.class);
            onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
            onClickIntent.setAction(WidgetProvider.ACTION_ONCLICK);
            onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
            // The data URI keeps each widget's template separate even with request code 0.
            // onReceive reads EXTRA_ID and EXTRA_CHILDREN from the intent merged into this
            // template.
            final PendingIntent icPendingIntent = PendingIntent.getBroadcast(context, 0, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            widgetView.setPendingIntentTemplate(R.id.tagGridView, icPendingIntent);

            final Intent refreshIntent = new Intent(ACTION_CHANGE_GROUP);
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            // The intent has no data, and request code 0 is reused with FLAG_UPDATE_CURRENT, so
            // every iteration updates the same PendingIntent. It carries the full id array for
            // that reason.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            widgetView.setOnClickPendingIntent(R.id.gearButton, pendingIntent);

            // Makes the grid's data source reload, not just the outer layout.
            AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.tagGridView);
        }

        // One call applies the view built above to every id in the batch.
        appWidgetManager.updateAppWidget(appWidgetIds, widgetView);
    }

    /**
     * Builds only the grid adapter and empty view. Title and click intents are not set here.
     */
    private RemoteViews updateWidgetListView(Context context, int appWidgetId) {

        //which layout to show on widget

        RemoteViews remoteViews = new RemoteViews(
                context.getPackageName(), R.layout.widget_layout);

        //RemoteViews Service needed to provide adapter for the grid
        Intent svcIntent = new Intent(context, GridWidgetService.class);
        //passing app widget id to that RemoteViews Service
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        //setting a unique Uri to the intent
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        //setting adapter to the grid of the widget
        remoteViews.setRemoteAdapter(appWidgetId, R.id.tagGridView, svcIntent);
        //setting an empty view in case of no data
        remoteViews.setEmptyView(R.id.tagGridView, R.id.empty_view);
        return remoteViews;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches update and disabled broadcasts to onUpdate and onDisabled.
        // This happens before the checks below, so those run even when the early return is taken.
        super.onReceive(context, intent);
        Log.d(TAG, "onReceive " + intent.getAction());

        AccountHelper accountHelper = new AccountHelper(context);
        if (!accountHelper.isCmoreInstalled())
            return;
        else if (accountHelper.getAccount() == null) {
            // Makes the next broadcast take the update branch whatever its action.
            invalidate = true;
            accountHelper.createAccount();
        } else {
            // Only positive ids are stored. The default 0, held until onUpdate runs in this
            // process, never overwrites the stored id.
            if (accountHelper.getCsawWidgetId() != WIDGET_ID && WIDGET_ID > 0) {
                setWidgetId(context, WIDGET_ID);
            }
            // Tested first, so while invalidate is set the group change and click actions are not
            // handled.
            if (intent.getAction().equals(ACTION_UPDATE) || invalidate) {

                // A broadcast without widget ids (the widget's enabling) updates none. The update
                // is partial: these views hold only the grid, not the title and click intents.
                int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                for (int appWidgetId : appWidgetIds != null ? appWidgetIds : new int[0]) {
                    RemoteViews views = updateWidgetListView(context, appWidgetId);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
                }
                // The update that invalidate asked for has run.
                invalidate = false;

            } else if (ACTION_CHANGE_GROUP.equals(intent.getAction())) {
                final Intent settingsIntent = new Intent(context, ShareGroupsActivity.class);
                // NEW_TASK is required to start an activity from a receiver context.
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settingsIntent);
            } else if (intent.getAction().equals(ACTION_ONCLICK)) {
                final Intent customIntent = new Intent(context, CreateTagShortActivity.class);
                customIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Tag id defaults to 0 when the click carries none. Launches from the widget are
                // always marked as a first run.
                customIntent.putExtra(EXTRA_ID, intent.getLongExtra(EXTRA_ID, 0));
                customIntent.putExtra(EXTRA_CHILDREN, intent.getStringArrayListExtra(EXTRA_CHILDREN));
                customIntent.putExtra(FIRST_RUN, true);

                context.startActivity(customIntent);
            }
        }
    }

    public void setWidgetId(Context context, int id) {
        AccountHelper accountHelper = new AccountHelper(context);
        accountHelper.setCsawWidgetId(id);
    }

    @Override
    public void onDisabled(Context context){
        // When the last widget is disabled, clear the stored widget id.
        setWidgetId(context, 0);
        // The stored id goes back to 0, which the positive-id check above never writes back.
        super.onDisabled(context);

    }

}
