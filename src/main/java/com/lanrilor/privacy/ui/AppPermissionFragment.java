/*
 * Shows the app permission screen: a toolbar titled from the config and a fixed list of permission
 * entries. onCreateView reads the config from the arguments, then initializeUI maps the config's
 * permission items into AppPermissionDetails and hands them to AppPermissionAdapter. Up navigation
 * is always enabled and is handled as a back press. Unlike the landing screen, it takes no
 * callback from the activity.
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

public class AppPermissionFragment extends Fragment {

    private View mView;
    private AWPrivacyConfig privacyConfig = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.gdpr_data_collection_fragment, container, false);
        // The arguments must hold the config under this key, or initializeUI throws.
        privacyConfig = getArguments().getParcelable("privacyconfigdata");

        initializeUI();
        // Needed so the home item reaches onOptionsItemSelected.
        setHasOptionsMenu(true);

        return mView;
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
        RecyclerView permissionListRecycler = mView.findViewById(R.id.gdpr_data_collection_list);
        // Vertical scrolling is disabled so every permission row is laid out.
        permissionListRecycler.setLayoutManager(new LinearLayoutManager(getActivity()) {
            @Override public boolean canScrollVertically() {
                return false;
            }
        });

        permissionListRecycler.setAdapter(new AppPermissionAdapter(getActivity(), getAppPermissionDetails()));

        Toolbar toolbar = mView.findViewById(R.id.gdpr_privacy_toolbar);
        String permissionTitle =  privacyConfig.getAppPermissionTitle();
        // A null or empty custom title falls back to the resource title formatted with the
        // application name, matching the landing screen's permissions row.
        if(permissionTitle != null && !TextUtils.isEmpty(permissionTitle)){
            toolbar.setTitle(permissionTitle);
        } else {
            toolbar.setTitle(getString(R.string.gdpr_permissions, privacyConfig.getApplicationName()));
        }
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Copies each AWPrivacyContent into an AppPermissionDetails in config order. An empty item
     * list gives an empty screen; a null list throws in the loop.
     */
    private ArrayList<AppPermissionDetails> getAppPermissionDetails() {
        ArrayList<AppPermissionDetails> appPermissionDetailsList = new ArrayList<AppPermissionDetails>();
        for(AWPrivacyContent appPermission : privacyConfig.getAppPermissionItems()){
            AppPermissionDetails details = new AppPermissionDetails();
            details.setTitle(appPermission.getTitle());
            details.setSummary(appPermission.getSummary());
            // The content id becomes the row icon, so it must be a drawable resource id.
            details.setImageId(appPermission.getId());
            appPermissionDetailsList.add(details);
        }
        return appPermissionDetailsList;
    }

}
