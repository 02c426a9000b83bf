/*
 * Fills in icon URLs for four tag models: TagDomain, Tag, TagField and TagFieldLookup. For an
 * object with a non-zero icon media id, it builds an image URL through NetworkUtilities and sets
 * it on the object. It also writes that URL to the picUrl column of the object's row in the
 * matching content provider. Each async variant runs the same work on an AsyncTask background
 * thread, so the object is changed off the calling thread. The four pairs differ only in model
 * type and contract.
 */
package csir.cmore.saw;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagDomain;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.models.TagFieldLookup;
import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.providers.TagContract;
import csir.cmore.lib.providers.TagDomainContract;
import csir.cmore.lib.providers.TagFieldContract;
import csir.cmore.lib.providers.TagFieldLookupContract;

public class TagHelper {

    public static final String TAG = "TagHelper";

    /**
     * One contract per model type; each supplies the base content URI for that type's rows.
     */
    private static final TagDomainContract TAG_DOMAIN_CONTRACT = new TagDomainContract();
    private static final TagContract TAG_CONTRACT = new TagContract();
    private static final TagFieldContract TAG_FIELD_CONTRACT = new TagFieldContract();
    private static final TagFieldLookupContract TAG_FIELD_LOOKUP_CONTRACT = new TagFieldLookupContract();

    private static void downloadIcon(TagDomain tagDomain, Context context) {
        Long mediaItemId = tagDomain.getIconId();
        // A null or 0 icon id means no picture, and neither the object nor the row is changed.
        if (mediaItemId != null && mediaItemId != 0L) { // check for pictures
            tagDomain.setPicUrl(new NetworkUtilities(context).getImageUrl(mediaItemId, 144));
            ContentValues values = new ContentValues();
            values.put("picUrl", tagDomain.getPicUrl());
            // Row URI is the base URI, a slash and the local id; for id 12 it ends in /12, so the
            // update touches only that row.
            Uri uri = Uri.parse(TAG_DOMAIN_CONTRACT.CONTENT_URI + "/" + tagDomain.getId());
            ContentResolver cr = context.getContentResolver();
            cr.update(uri, values, null, null);
        }
    }

    public static void downloadIconAsync(TagDomain tagDomain, Context context) {
        // The object and context travel as varargs and are cast back by position: index 0 is the
        // model, index 1 the context.
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... objects) {
                downloadIcon((TagDomain) objects[0], (Context) objects[1]);
                return null;
            }
        }.execute(tagDomain, context);
    }

    /**
     * Same steps as the TagDomain version, but the update goes to the tag provider's row.
     */
    private static void downloadIcon(Tag tag, Context context) {
        Long mediaItemId = tag.getIconId();
        if (mediaItemId != null && mediaItemId != 0L) { // check for pictures
            tag.setPicUrl(new NetworkUtilities(context).getImageUrl(mediaItemId, 144));
            ContentValues values = new ContentValues();
            values.put("picUrl", tag.getPicUrl());
            Uri uri = Uri.parse(TAG_CONTRACT.CONTENT_URI + "/" + tag.getId());
            ContentResolver cr = context.getContentResolver();
            cr.update(uri, values, null, null);
        }
    }

    /**
     * Background wrapper for the Tag overload; returns as soon as the task is queued.
     */
    public static void downloadIconAsync(Tag tag, Context context) {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... objects) {
                downloadIcon((Tag) objects[0], (Context) objects[1]);
                return null;
            }
        }.execute(tag, context);
    }

    /**
     * Same steps as the TagDomain version, writing to the tag field provider's row.
     */
    private static void downloadIcon(TagField tagField, Context context) {
        Long mediaItemId = tagField.getIconId();
        if (mediaItemId != null && mediaItemId != 0L) { // check for pictures
            tagField.setPicUrl(new NetworkUtilities(context).getImageUrl(mediaItemId, 144));
            ContentValues values = new ContentValues();
            values.put("picUrl", tagField.getPicUrl());
            Uri uri = Uri.parse(TAG_FIELD_CONTRACT.CONTENT_URI + "/" + tagField.getId());
            ContentResolver cr = context.getContentResolver();
            cr.update(uri, values, null, null);
        }
    }

    public static void downloadIconAsync(TagField tagField, Context context) {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... objects) {
                downloadIcon((TagField) objects[0], (Context) objects[1]);
                return null;
            }
        }.execute(tagField, context);
    }

    /**
     * Same steps as the TagDomain version, writing to the tag field lookup provider's row.
     */
    private static void downloadIcon(TagFieldLookup tagFieldLookup, Context context) {
        Long mediaItemId = tagFieldLookup.getIconId();
        if (mediaItemId != null && mediaItemId != 0L) { // check for pictures
            tagFieldLookup.setPicUrl(new NetworkUtilities(context).getImageUrl(mediaItemId, 144));
            ContentValues values = new ContentValues();
            values.put("picUrl", tagFieldLookup.getPicUrl());
            Uri uri = Uri.parse(TAG_FIELD_LOOKUP_CONTRACT.CONTENT_URI + "/" + tagFieldLookup.getId());
            ContentResolver cr = context.getContentResolver();
            cr.update(uri, values, null, null);
        }
    }

    /**
     * Background wrapper for the TagFieldLookup overload; the caller gets no result or completion
     * signal.
     */
    public static void downloadIconAsync(TagFieldLookup tagFieldLookup, Context context) {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... objects) {
                downloadIcon((TagFieldLookup) objects[0], (Context) objects[1]);
                return null;
            }
        }.execute(tagFieldLookup, context);
    }
}
