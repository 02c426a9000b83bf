/*
 * Builds a dialog that shows one section per tag domain, each with the domain's name and a list of
 * its tags. onCreateDialog queries the domains, inflates a row for each, runs a second query for
 * that domain's tags and fills the row's list through a SimpleCursorAdapter, or leaves the row's
 * empty-text view in place when the domain has no tags. The inner CursorAdapter binds the same
 * kind of row from a domain cursor row, running the same per-domain tag query on each bind.
 */
package csir.cmore.saw.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.providers.TagContract;
import csir.cmore.lib.providers.TagDomainContract;
import csir.cmore.lib.providers.TagFieldContract;
import csir.cmore.lib.providers.TagValueContract;
import csir.cmore.sync.R;

public class TagDialog extends DialogFragment
{
    public static final String ARG_LOCAL_ID = "localId";

    /**
     * Contract instances supply content URIs, projections and table names; this class reads only
     * TAG_CONTRACT and TAG_DOMAIN_CONTRACT.
     */
    private static final IncidentContract INCIDENT_CONTRACT = new IncidentContract();
    private static final TagContract TAG_CONTRACT = new TagContract();
    private static final TagDomainContract TAG_DOMAIN_CONTRACT = new TagDomainContract();
    private static final MessageTagContract MESSAGE_TAG_CONTRACT = new MessageTagContract();
    private static final TagFieldContract TAG_FIELD_CONTRACT = new TagFieldContract();
    private static final TagValueContract TAG_VALUE_CONTRACT = new TagValueContract();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        getArguments();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The subquery keeps only domains whose _id appears as a tagDomainId in the tag table, so
        // a domain with no tags gets no section at all.
        String selection = "_id in (select tagDomainId from " + TAG_CONTRACT.LIST_NAME + ")";

        ContentResolver mResolver = getActivity().getContentResolver();
        Cursor c = mResolver.query(TAG_DOMAIN_CONTRACT.CONTENT_URI, TAG_DOMAIN_CONTRACT.PROJECTION, selection, null
                , "_id ASC");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View v = inflater.inflate(R.layout.dialog_sectioned_tags, null);
        LinearLayout tagContainer = (LinearLayout)v.findViewById(R.id.tag_container);

        try
        {
            // Column 0 is taken as the domain id and column 3 as its display name, by position in
            // TAG_DOMAIN_CONTRACT.PROJECTION, so reordering that projection changes what is read
            // here.
            while (c.moveToNext())
            {
                View domain = inflater.inflate(R.layout.tag_domain_lookup_row, null);
                String name = c.getString(3);
                Long remoteId = c.getLong(0);
                ListView tagList = (ListView) domain.findViewById(R.id.tag_list);
                TextView itsName = (TextView) domain.findViewById(R.id.tName);
                TextView emptyView = (TextView) domain.findViewById(R.id.no_tags);

                itsName.setText(name);

                // Reusing selection is harmless because the domain query has already run; the id
                // is bound as an argument, e.g. domain id 7 gives the arguments {"7"}.
                selection = "tagDomainId = ?";
                String[] tagDomainIds = {remoteId.toString()};
                Cursor cursor = mResolver.query(TAG_CONTRACT.CONTENT_URI, TAG_CONTRACT.PROJECTION, selection
                        , tagDomainIds, "_id ASC");

                try
                {
                    String[] NEW_COLUMNS = {"name"};
                    int[] VIEW_IDS = {R.id.tagName};
                    SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.item_tag_lookup,
                            cursor, NEW_COLUMNS, VIEW_IDS, 0);

                    // When the domain has no tags, nothing is attached and the row keeps the
                    // visibilities its layout gives tag_list and no_tags.
                    if (adapter.getCount() != 0)
                    {
                        tagList.setAdapter(adapter);
                        // The adapter now owns the cursor, so it is not closed below.
                        cursor = null;
                        tagList.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                }
                finally
                {
                    // Reached with a non-null cursor only when no adapter took it, so each tag
                    // cursor is closed exactly once by one owner.
                    if (cursor != null)
                        cursor.close();
                }

                // getPosition is the 0-based index of the current domain, so sections are added in
                // the same _id order as the query, e.g. the third domain goes in at index 2.
                tagContainer.addView(domain, c.getPosition());
                tagContainer.buildLayer();
            }
        }
        finally
        {
            // Closes the domain cursor whether the loop finishes or throws.
            if (c != null)
                c.close();
        }

        // The dialog gets no title or buttons; its whole content is the container of domain
        // sections.
        builder.setView(v);
        return builder.create();
    }

    /**
     * Adapter that shows each tag domain together with the list of its tags
     */

    private class TagDomainListAdapter extends CursorAdapter
    {
        public static final String TAG = "CommentListAdapter";

        private Context mContext;
        private LayoutInflater mLayoutInflater;

        /**
         * The false argument turns off automatic requery, so the adapter does not reload when the
         * underlying data changes.
         */
        public TagDomainListAdapter(Context context, Cursor c)
        {
            super(context, c, false);
            mContext = context;
            mLayoutInflater = LayoutInflater.from(context);
            Log.d(TAG, "Count: " + getCount());
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            return mLayoutInflater.inflate(R.layout.tag_domain_lookup_row, parent, false);
        }

        @Override
        public void bindView(View v, Context context, Cursor c)
        {
            // Same column positions as in onCreateDialog: 0 is the domain id, 3 the name.
            String name = c.getString(3);
            Long remoteId = c.getLong(0);

            ListView tagList = (ListView) v.findViewById(R.id.tag_list);
            TextView itsName = (TextView) v.findViewById(R.id.tName);
            TextView emptyView = (TextView) v.findViewById(R.id.no_tags);

            itsName.setText(name);

            String selection = "tagDomainId = ?";
            String[] tagDomainIds = {remoteId.toString()};
            ContentResolver mResolver = getActivity().getContentResolver();
            // A fresh tag query runs on every bind, so a recycled row view reloads the tags of
            // whichever domain it now shows.
            Cursor cursor = mResolver.query(TAG_CONTRACT.CONTENT_URI, TAG_CONTRACT.PROJECTION, selection
                    , tagDomainIds, "_id ASC");

            try
            {
                String[] NEW_COLUMNS = {"name"};
                int[] VIEW_IDS = {R.id.tagName};
                SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.item_tag_lookup,
                        cursor, NEW_COLUMNS, VIEW_IDS, 0);
                // As in onCreateDialog, only a non-empty tag cursor is attached and swaps the
                // empty view for the list.
                if (adapter.getCount() != 0)
                {
                    tagList.setAdapter(adapter);
                    tagList.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
        }
    }
}
