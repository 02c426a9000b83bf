/*
 * Supplies the items for an app widget grid: the top-level tags of the active share group, each
 * with a label, an icon and its child tag ids. onCreate runs onDataSetChanged, which rebuilds
 * mWidgetItems. It queries the tag-short rows for the active share group, resolves each one to a
 * Tag, picks an icon, and keeps only tags whose parent id is 0. getCount, getViewAt and getItemId
 * then read that list. Each grid cell carries a fill-in intent with its position, label, tag
 * server id and child ids.
 */
package csir.cmore.saw;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagShort;
import csir.cmore.lib.process.TagProcessor;
import csir.cmore.lib.process.TagShortProcessor;
import csir.cmore.lib.providers.TagShortContract;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.sync.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class GridRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private static final String TAG = "GridWidgetService";
    /**
     * Rebuilt from scratch on every data change and cleared in onDestroy; positions passed to
     * getViewAt and getItemId index into it.
     */
    private List<WidgetItem> mWidgetItems = new ArrayList<WidgetItem>();
    private List<TagShort> tagsShorts;
    private Context mContext;
    /**
     * Item count recorded at the end of each rebuild and returned by getCount.
     */
    private int mCount;
    private static final TagShortContract TAG_SHORT_CONTRACT = new TagShortContract();

    public GridRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
    }

    @Override
    public void onCreate() {
        onDataSetChanged();
    }

    public List<TagShort> getTagShorts() {
        List<TagShort> tagShorts = new ArrayList<TagShort>();
        try {
            // Without an account nothing is queried and an empty list is returned.
            if (new AccountHelper(mContext).getAccount() != null) {
                String SELECTION = "serverGroupId = ?";
                String[] SELECTION_ARGS = {new AccountHelper(mContext).getActiveShareGroupId()};
                // The active share group id is bound as the only selection argument, so only that
                // group's tag shorts come back.
                Cursor c = mContext.getContentResolver().query(TAG_SHORT_CONTRACT.CONTENT_URI, TAG_SHORT_CONTRACT.PROJECTION, SELECTION, SELECTION_ARGS, null);
                if (c != null) {
                    try {
                        while (c.moveToNext()) {
                            // Column 1 of each row is read as a server id and resolved into a full
                            // TagShort.
                            tagShorts.add(new TagShortProcessor(mContext).findByServerId(c.getLong(1)));
                        }
                    } finally {
                        if (c != null)
                            c.close();
                    }
                }
                if (c != null)
                    c.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tagShorts;
    }

    @Override
    public void onDataSetChanged() {
        // This is triggered when you call AppWidgetManager
        // notifyAppWidgetViewDataChanged on the host view.
        long identityToken = Binder.clearCallingIdentity();
        tagsShorts = getTagShorts();
        mWidgetItems.clear();
        TagProcessor tagProcessor = new TagProcessor(mContext);

        for (int i = 0; i < tagsShorts.size(); i++) {
            Long serverTagId = tagsShorts.get(i).getServerTagId();
            Tag tag = tagProcessor.findByServerId(serverTagId);

            if (tag != null) {
                // Get the Images
                String filePath = tag.getPicUrl();
                Bitmap tagIcon;
                // With no picture URL, the icon is downloaded in the background and the default
                // tag drawable is shown for now.
                if (filePath == null) {
                    TagHelper.downloadIconAsync(tag, mContext);
                    tagIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tag); //TODO Create a tag progressing logo for widget
                } else {
                    try {
                        if(filePath.startsWith("file")) {
                            File imgFile = new File(filePath.replaceFirst("file:///", "/"));
                            tagIcon = BitmapHelper.readBitmap(Uri.parse(imgFile.getAbsolutePath()), 70); //TODO, is this function too heavy?

                        } else {
                            tagIcon = BitmapFactory.decodeResource(mContext.getResources(), csir.cmore.lib.R.drawable.no_image);
                        }
                    } catch (Exception ex) {
                        tagIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tag);
                    }
                }

                // A parent id of 0 marks a top-level tag. Its children are found by scanning every
                // tag short for that parent. For example, tag 5 with parent 0, and tags 8 and 9
                // with parent 5, give one item for tag 5 with children ["8", "9"].
                if (tagsShorts.get(i).getServerParentTagId() == 0) {
                    List<String> childIds = new ArrayList<String>();

                    for (TagShort ts : tagsShorts) {
                        if (ts.getServerParentTagId().equals(serverTagId)) {
                            childIds.add(String.valueOf(ts.getServerTagId()));

                        }
                    }

                    WidgetItem item = new WidgetItem(tag.getName(),
                            serverTagId, childIds,
                            tagIcon);
                    mWidgetItems.add(item);
                }
            }
        }
        mCount = mWidgetItems.size();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Binder.restoreCallingIdentity(identityToken);
    }

    @Override
    public void onDestroy() {
        mWidgetItems.clear();
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // The position must be below mCount, the size of the list from the last rebuild.
        final WidgetItem wi = mWidgetItems.get(position);
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(),
                R.layout.widget_item);
        remoteViews.setTextViewText(R.id.itemLabel, mWidgetItems.get(position).getTagLabel());
        remoteViews.setImageViewBitmap(R.id.itemIcon, mWidgetItems.get(position).getTagIcon());

        //Pass through Tag extras
        Bundle extras = new Bundle();
        extras.putInt("Item", position);
        extras.putString("Label", wi.getTagLabel());
        extras.putLong("TagId", wi.getTagServerId());
        // The children list built in onDataSetChanged is an ArrayList, which is Serializable, so
        // the cast holds.
        extras.putSerializable("ChildrenIds", (Serializable) wi.getChildren());

        // This intent handles all the clicks through
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        // The widget host merges this fill-in intent into the collection's pending intent template
        // when the cell is tapped.
        remoteViews.setOnClickFillInIntent(R.id.tag_item_layout, fillInIntent);

        return remoteViews;
    }

    @Override
    public RemoteViews getLoadingView() {
        //LoadingView
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        // The tag server id identifies each item.
        return mWidgetItems.get(position).getTagServerId();
    }

    @Override
    public boolean hasStableIds() {
        //TODO Not sure what we need
        return true;
    }

}
