package csir.cmore.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.process.BaseProcessor;
import csir.cmore.lib.process.ChatMessageProcessor;
import csir.cmore.lib.process.ChatProcessor;
import csir.cmore.lib.process.CommentProcessor;
import csir.cmore.lib.process.GeoUserProcessor;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.InterestProcessor;
import csir.cmore.lib.process.MessageStepProcessor;
import csir.cmore.lib.process.MessageTagProcessor;
import csir.cmore.lib.process.ResourceProcessor;
import csir.cmore.lib.process.StateProcessor;
import csir.cmore.lib.process.StepProcessor;
import csir.cmore.lib.process.TagDomainProcessor;
import csir.cmore.lib.process.TagFieldLookupProcessor;
import csir.cmore.lib.process.TagFieldProcessor;
import csir.cmore.lib.process.TagProcessor;
import csir.cmore.lib.process.TagShortProcessor;
import csir.cmore.lib.process.TagValueProcessor;
import csir.cmore.lib.process.UserProcessor;
import csir.cmore.lib.process.WorkflowProcessor;
import csir.cmore.lib.providers.ChatContract;
import csir.cmore.lib.providers.GeoUserContract;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.sync.network.UsageActions;

/**
 * Runs the processors' syncs for the authority that the sync manager names: incidents with
 * everything they refer to, chats, geo users or interests. Each processor list is in parent-first
 * order, because saving resolves local ids of the rows saved before.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "SyncAdapter";

    public SyncAdapter(Context context) {
        super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        Context context = getContext();
        try {
            if (authority.equals(new IncidentContract().AUTHORITY)) {
                syncIncidents(context);
            } else if (authority.equals(new ChatContract().AUTHORITY)) {
                if (CmoreSyncApplication.shouldAdapterSync(context, "ChatSyncAdapter"))
                    sync(new UserProcessor(context), new ChatProcessor(context),
                            new ChatMessageProcessor(context));
            } else if (authority.equals(new GeoUserContract().AUTHORITY)) {
                sync(new GeoUserProcessor(context));
            } else {
                sync(new InterestProcessor(context));
            }
        } catch (Exception e) {
            syncResult.stats.numIoExceptions++;
            Log.e(TAG, "Sync of " + authority + " failed: " + e);
        }
    }

    /**
     * The incident list shows a spinner between the two "SyncStatus" broadcasts; creating
     * incidents and shots waits for the first complete sync ("Synced").
     */
    private void syncIncidents(Context context) throws Exception {
        if (!CmoreSyncApplication.shouldAdapterSync(context, "IncidentSyncAdapter"))
            return;
        AccountHelper accountHelper = new AccountHelper(context);
        context.sendBroadcast(new Intent(CmoreConstants.ACTION_SYNC_STATUS)
                .putExtra(CmoreConstants.ACTION_SYNC_STATUS, true));
        try {
            if (!accountHelper.initSyncStatusEquals(AccountHelper.INIT_DATA_SYNCED))
                accountHelper.setInitSyncStatus(AccountHelper.INIT_DATA_SYNCING);
            IncidentProcessor incidentProcessor = new IncidentProcessor(context);
            sync(new TagDomainProcessor(context), new TagProcessor(context),
                    new TagFieldProcessor(context), new TagFieldLookupProcessor(context),
                    new TagShortProcessor(context), new WorkflowProcessor(context),
                    new StateProcessor(context), new StepProcessor(context),
                    new UserProcessor(context), new ResourceProcessor(context), incidentProcessor,
                    new CommentProcessor(context), new MessageTagProcessor(context),
                    new TagValueProcessor(context), new MessageStepProcessor(context));
            incidentProcessor.syncDiscards();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                new UsageActions(context).postDataUsage();
            accountHelper.setInitSyncStatus(AccountHelper.INIT_DATA_SYNCED);
        } finally {
            context.sendBroadcast(new Intent(CmoreConstants.ACTION_SYNC_STATUS)
                    .putExtra(CmoreConstants.ACTION_SYNC_STATUS, false));
        }
    }

    /**
     * Downloads and uploads in the given order, then sends local deletes children first.
     */
    private static void sync(BaseProcessor... processors) throws Exception {
        for (BaseProcessor processor : processors)
            processor.syncUpdates();
        for (int i = processors.length - 1; i >= 0; i--)
            processors[i].syncDeletes();
    }
}
