/*
 * Looks up icon URLs for tags and writes them back to the local tag store. Each of TagDomain, Tag,
 * TagField and TagFieldLookup has a private downloadIcon. It asks NetworkUtilities for a 144-pixel
 * image URL for the item's icon id, sets it on the object, and updates the picUrl column of that
 * item's row under the matching content URI. A public downloadIconAsync overload runs it on an
 * AsyncTask. getPriorityIcons builds the priority-to-icon map for the issue list and starts
 * background lookups for entries that still have no URL.
 */
package csir.cmore.cbug;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagDomain;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.models.TagFieldLookup;
import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.providers.TagContract;
import csir.cmore.lib.providers.TagDomainContract;
import csir.cmore.lib.providers.TagFieldContract;
import csir.cmore.lib.providers.TagFieldLookupContract;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagHelper {
	public static final String TAG = "TagHelper";
	private Context mContext;
	
	private static void downloadIcon(final TagDomain aTag, final Context aContext) {
		Long iconId = aTag.getIconId();
		
		// A null or zero icon id means no URL request and no row update.
		if (null != iconId && iconId != 0) {
				NetworkUtilities nu = new NetworkUtilities(aContext);
				
					String picUrl = nu.getImageUrl(iconId, 144);
					
					aTag.setPicUrl(picUrl);
					
					ContentValues values = new ContentValues();
					values.put("picUrl", aTag.getPicUrl());
					// The row URI is the contract's content URI plus "/" plus the item id, so id
					// 12 targets ".../12". The other three overloads build theirs the same way.
					Uri uri = Uri.parse(TagDomainContract.TAG_DOMAIN_CONTRACT.CONTENT_URI + "/" + aTag.getId());
					ContentResolver cr = aContext.getContentResolver();
					cr.update(uri, values, null, null);					
				
		}		
	}
	
	public static void downloadIconAsync(final TagDomain aTag, final Context aContext) {
		// The tag and the context travel through execute and are cast back in the same order
		// inside doInBackground, away from the UI thread.
		new AsyncTask<Object, Void, Void>(){

			@Override
			protected Void doInBackground(Object... params) {
				downloadIcon((TagDomain)params[0], (Context)params[1]);
				return null;
			}
			
		}.execute(aTag, aContext);
	}
	
	private static void downloadIcon(final Tag aTag, final Context aContext) {
		Long iconId = aTag.getIconId();
		
		if (null != iconId && iconId != 0) {
				NetworkUtilities nu = new NetworkUtilities(aContext);
				
					String picUrl = nu.getImageUrl(iconId, 144);
					
					aTag.setPicUrl(picUrl);
					
					ContentValues values = new ContentValues();
					values.put("picUrl", aTag.getPicUrl());
					Uri uri = Uri.parse(TagContract.TAG_CONTRACT.CONTENT_URI + "/" + aTag.getId());
					ContentResolver cr = aContext.getContentResolver();
					cr.update(uri, values, null, null);					
				
		}		
	}
	
	public static void downloadIconAsync(final Tag aTag, final Context aContext) {
		new AsyncTask<Object, Void, Void>(){

			@Override
			protected Void doInBackground(Object... params) {
				downloadIcon((Tag)params[0], (Context)params[1]);
				return null;
			}
			
		}.execute(aTag, aContext);
	}
	
	private static void downloadIcon(final TagField aTag, final Context aContext) {
		Long iconId = aTag.getIconId();
		
		if (null != iconId && iconId != 0) {
				NetworkUtilities nu = new NetworkUtilities(aContext);
				
					String picUrl = nu.getImageUrl(iconId, 144);
					
					aTag.setPicUrl(picUrl);
					
					ContentValues values = new ContentValues();
					values.put("picUrl", aTag.getPicUrl());
					Uri uri = Uri.parse(TagFieldContract.TAG_FIELD_CONTRACT.CONTENT_URI + "/" + aTag.getId());
					ContentResolver cr = aContext.getContentResolver();
					cr.update(uri, values, null, null);					
				
		}		
	}
	
	public static void downloadIconAsync(final TagField aTag, final Context aContext) {
		new AsyncTask<Object, Void, Void>(){

			@Override
			protected Void doInBackground(Object... params) {
				downloadIcon((TagField)params[0], (Context)params[1]);
				return null;
			}
			
		}.execute(aTag, aContext);
	}
	
	private static void downloadIcon(final TagFieldLookup aTag, final Context aContext) {
		Long iconId = aTag.getIconId();
		
		if (null != iconId && iconId != 0) {
				NetworkUtilities nu = new NetworkUtilities(aContext);
				
					String picUrl = nu.getImageUrl(iconId, 144);
					
					aTag.setPicUrl(picUrl);
					
					ContentValues values = new ContentValues();
					values.put("picUrl", aTag.getPicUrl());
					Uri uri = Uri.parse(TagFieldLookupContract.TAG_FIELD_LOOKUP_CONTRACT.CONTENT_URI + "/" + aTag.getId());
					ContentResolver cr = aContext.getContentResolver();
					cr.update(uri, values, null, null);					
				
		}		
	}
	
	public static void downloadIconAsync(final TagFieldLookup aTag, final Context aContext) {
		new AsyncTask<Object, Void, Void>(){

			@Override
			protected Void doInBackground(Object... params) {
				downloadIcon((TagFieldLookup)params[0], (Context)params[1]);
				return null;
			}
			
		}.execute(aTag, aContext);
	}

	/**
	 * Returns null when the System domain, the Issue tag or its three fields are missing. Callers must
	 * handle that case.
	 */
	public static Map<String, String> getPriorityIcons(Context context) {
		Map<String, String> iconMap = null;

		TagDomain tagDomain = TagDomain.findByName(context, "System");
		if (null != tagDomain) {
			Tag tag = Tag.findTagByName(context, "Issue", tagDomain.getId());

			// Needs more than two fields, because the third field (index 2) is taken as the
			// priority field.
			if (null != tag && tag.getTagFields(context).size() > 2) {

				TagField tagFieldPriority = tag.getTagFields(context).get(2);

				iconMap = new HashMap<>();
				List<TagFieldLookup> iconLookupCursor = (tagFieldPriority).getLookups(context);
				for (TagFieldLookup tfl : iconLookupCursor) {
					// An entry with an empty URL starts a lookup, but the map still gets the
					// current empty value. The filled URL only appears in a later call, once the
					// row update has landed.
					if (TextUtils.isEmpty(tfl.getPicUrl())) {
						TagHelper.downloadIconAsync(tfl, context);
					}
					// Keyed by the lookup value, which the issue list looks up with the
					// issuePriority column value.
					iconMap.put(tfl.getValue(), tfl.getPicUrl());
				}
			}

		}
		return iconMap;
	}

}
