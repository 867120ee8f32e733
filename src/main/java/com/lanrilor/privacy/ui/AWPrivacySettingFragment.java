/*
 * Shows the privacy settings screen as a fixed list: a row that leads to the privacy landing
 * screen and, when the config allows it, a data sharing row showing On or Off from a stored
 * preference. The config comes from the arguments, and the host activity serves as the callback,
 * as on the landing screen. Here up navigation is always enabled.
 */
package com.lanrilor.privacy.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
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
import com.lanrilor.privacy.AWPrivacyController;
import com.lanrilor.privacy.R;

import java.util.ArrayList;

public class AWPrivacySettingFragment extends Fragment {

    private View mView;
    private AWPrivacyConfig privacyConfig = null;
    private AWPrivacyController mAwPrivacyController = AWPrivacyController.INSTANCE;
    private AWPrivacyFragmentCallback fragmentCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.gdpr_privacy_setting_fragment, container, false);
        // The arguments must hold the config under this key; getPrivacySettingData reads it during
        // initializeUI.
        privacyConfig = getArguments().getParcelable("privacyconfigdata");

        initializeUI();
        // This lets onOptionsItemSelected receive the home item enabled in initializeUI.
        setHasOptionsMenu(true);

        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement AWPrivacyFragmentCallback. This runs before
        // onCreateView, so the adapter receives a set callback.
        fragmentCallback = (AWPrivacyFragmentCallback) getActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void initializeUI() {

        final RecyclerView privacySettingListRecycler =  mView.findViewById(R.id.gdpr_privacy_setting_list);
        // Vertical scrolling is disabled, so both rows are laid out in full.
        privacySettingListRecycler.setLayoutManager(new LinearLayoutManager(getActivity()) {
            @Override public boolean canScrollVertically() {
                return false;
            }
        });

        privacySettingListRecycler.setAdapter(new AWPrivacyDataAdapter(getActivity(), getPrivacySettingData(), fragmentCallback));

        Toolbar toolbar = mView.findViewById(R.id.gdpr_privacy_toolbar);
        toolbar.setTitle(getString(R.string.gdpr_header));
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Returns one row, or two when data sharing is shown. Both use the regular typeface, unlike
     * the bold rows on the landing screen.
     */
    private ArrayList<AWPrivacyData> getPrivacySettingData() {
        ArrayList<AWPrivacyData> privacySettingDataList = new ArrayList<AWPrivacyData>();

        AWPrivacyData privacyMainData = new AWPrivacyData();
        privacyMainData.setTitle(getString(R.string.gdpr_privacy_details));
        // The details row has no summary line.
        privacyMainData.setSummary(null);
        privacyMainData.setFragment(AWPrivacyFragmentsType.PRIVACY_LANDING_FRAGMENT);
        privacySettingDataList.add(privacyMainData);

        Typeface regularTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        // The typeface is set after the row was added. This works because the list holds the same
        // object.
        privacyMainData.setTypeface(regularTypeface);

        if(privacyConfig.getDataSharingShow()) {
            AWPrivacyData privacyData = new AWPrivacyData();
            privacyData.setTitle(getString(R.string.gdpr_data_sharing));
            // The stored opt-in status defaults to false, so a value never saved shows Off.
            if(mAwPrivacyController.getPrefvalue("datasharingoptinstatus", false)) {
                privacyData.setSummary(getString(R.string.gdpr_on));
            } else {
                privacyData.setSummary(getString(R.string.gdpr_off));
            }
            privacyData.setFragment(AWPrivacyFragmentsType.DATA_SHARING_FRAGMENT);
            privacyData.setTypeface(regularTypeface);
            privacySettingDataList.add(privacyData);
        }
        return privacySettingDataList;
    }
}
