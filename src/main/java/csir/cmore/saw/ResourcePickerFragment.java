package csir.cmore.saw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import csir.cmore.lib.models.Resource;
import csir.cmore.lib.process.ResourceProcessor;
import csir.cmore.lib.providers.ResourceContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the resources (messages) that a Message tag field accepts, those with the field's server
 * tag id, by description. A pick ends PickerActivity with the Resource under
 * RESOURCE_CONTRACT.ITEM_NAME.
 */
public class ResourcePickerFragment extends Fragment implements PickerActivity.PickerSelectionInterface {

    public static final ResourceContract RESOURCE_CONTRACT = new ResourceContract();

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_SERVER_TAG_ID = "serverAcceptedTagID";

    public static ResourcePickerFragment newInstance(int columnCount, long serverAcceptedTagID) {
        ResourcePickerFragment fragment = new ResourcePickerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putLong(ARG_SERVER_TAG_ID, serverAcceptedTagID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final List<Resource> resources = new ResourceProcessor(getContext())
                .getAllWithServerTagId(getArguments().getLong(ARG_SERVER_TAG_ID));
        List<String> descriptions = new ArrayList<>();
        for (Resource resource : resources)
            descriptions.add(resource.getDescription());

        GridView grid = new GridView(getContext());
        grid.setNumColumns(getArguments().getInt(ARG_COLUMN_COUNT));
        grid.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, descriptions));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemSelection(resources.get(position));
            }
        });
        return grid;
    }

    @Override
    public Context getWorkingContext() {
        return getActivity();
    }

    @Override
    public void onItemSelection(Serializable item) {
        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(RESOURCE_CONTRACT.ITEM_NAME, item));
        getActivity().finish();
    }
}
