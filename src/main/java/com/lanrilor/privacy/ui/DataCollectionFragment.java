/*
 * Shows the data collection screen: a toolbar titled from the config and a fixed list of collected
 * data items. onCreateView reads the config from the arguments, then initializeUI converts the
 * config's data collection items into DataCollectionDetails for DataCollectionAdapter. Up
 * navigation is always enabled and is handled as a back press.
 */
package com.lanrilor.privacy.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrilor.privacy.AWPrivacyConfig;
import com.lanrilor.privacy.AWPrivacyContent;
import com.lanrilor.privacy.R;

import java.util.ArrayList;

public class DataCollectionFragment extends Fragment {

    private View mView;
    private AWPrivacyConfig privacyConfig = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.gdpr_data_collection_fragment, container, false);
        // The config must be present under this key, since initializeUI reads it right away.
        privacyConfig = getArguments().getParcelable("privacyconfigdata");

        initializeUI();
        // Without this the home item would not reach onOptionsItemSelected.
        setHasOptionsMenu(true);

        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initializeUI() {
        RecyclerView dataListRecycler = mView.findViewById(R.id.gdpr_data_collection_list);
        // Vertical scrolling is disabled, so all items are laid out.
        dataListRecycler.setLayoutManager(new LinearLayoutManager(getActivity()) {
            @Override public boolean canScrollVertically() {
                return false;
            }
        });
        dataListRecycler.setAdapter(new DataCollectionAdapter(getActivity(), getDataCollectionDetails()));

        Toolbar toolbar =  mView.findViewById(R.id.gdpr_privacy_toolbar);
        // The title follows the same fallback as the landing screen's data collection row, keeping
        // the two labels matched.
        if(privacyConfig.getDataCollectionTitle() != null && !TextUtils.isEmpty(privacyConfig.getDataCollectionTitle())){
            toolbar.setTitle(privacyConfig.getDataCollectionTitle());
        } else {
            toolbar.setTitle(getString(R.string.gdpr_data_collected_by, privacyConfig.getApplicationName()));
        }
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Maps each AWPrivacyContent to a DataCollectionDetails in config order. An empty list gives
     * no rows; a null list throws.
     */
    private ArrayList<DataCollectionDetails> getDataCollectionDetails() {
        ArrayList<DataCollectionDetails> dataCollectionDetailsList = new ArrayList<DataCollectionDetails>();
        for(AWPrivacyContent data : privacyConfig.getDataCollectionItems()){
            DataCollectionDetails details = new DataCollectionDetails();
            details.setTitle(data.getTitle());
            details.setSummary(data.getSummary());
            // The content id is used as the row icon's drawable resource id.
            details.setImageId(data.getId());
            dataCollectionDetailsList.add(details);
        }
        return dataCollectionDetailsList;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow enabled in initializeUI.
        if(item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
