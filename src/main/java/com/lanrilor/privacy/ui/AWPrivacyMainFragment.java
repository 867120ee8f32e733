/*
 * Shows the privacy landing screen: a summary text, a fixed list of privacy sections, an accept
 * button and a toolbar. onAttach takes the host activity as the callback. onCreateView reads the
 * config and preview flag from the arguments, then calls initializeUI. initializeUI builds the
 * rows through getPrivacyLandingData and hands them to AWPrivacyDataAdapter together with that
 * callback. The arguments must be read before initializeUI runs, because every branch there reads
 * privacyConfig. Pressing accept reports back through the same callback, tagged with
 * PRIVACY_LANDING_FRAGMENT.
 */
package com.lanrilor.privacy.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrilor.privacy.AWPrivacyConfig;
import com.lanrilor.privacy.AWPrivacyController;
import com.lanrilor.privacy.R;

import java.util.ArrayList;

public class AWPrivacyMainFragment extends Fragment {

    private View mView;
    private Button mAcceptButton;
    /**
     * The shared controller; its getConsentRequired value decides both whether the accept button
     * shows and whether up navigation is offered.
     */
    private AWPrivacyController mAwPrivacyController = AWPrivacyController.INSTANCE;
    private AWPrivacyConfig privacyConfig = null;
    private AWPrivacyFragmentCallback fragmentCallback;
    /**
     * In preview mode the accept button is hidden, the toolbar shows the details title and up
     * navigation is always enabled.
     */
    private Boolean previewPrivacyMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails with ClassCastException if the host activity does not implement
        // AWPrivacyFragmentCallback. onAttach runs before onCreateView, so the callback is set by
        // the time initializeUI passes it on.
        fragmentCallback = (AWPrivacyFragmentCallback) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.gdpr_privacy_main_fragment, container, false);
        // The arguments bundle must exist and hold the config under this key, which the sibling
        // fragments also use. A missing config makes initializeUI throw a NullPointerException.
        privacyConfig = getArguments().getParcelable("privacyconfigdata");
        // An absent flag reads as false, which gives the normal consent mode.
        previewPrivacyMode = getArguments().getBoolean("PREVIEW_PRIVACY_POLICY");

        initializeUI();
        // Without this, onOptionsItemSelected would not receive the toolbar's home item.
        setHasOptionsMenu(true);

        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled at the end of initializeUI; it is handled as a
        // back press.
        if(item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void initializeUI() {

        TextView appPrivacyDetails = mView.findViewById(R.id.gdpr_privacy_text);
        String aboutPrivacy =  privacyConfig.getAboutPrivacyDescription();
        // A null or empty custom description falls back to the resource summary formatted with the
        // application name.
        if(aboutPrivacy != null && !TextUtils.isEmpty(aboutPrivacy)){
            appPrivacyDetails.setText(aboutPrivacy);
        } else {
            appPrivacyDetails.setText(getString(R.string.gdpr_main_privacy_summay, privacyConfig.getApplicationName()));
        }
        final RecyclerView privacyListRecycler = mView.findViewById(R.id.gdpr_privacy_list);
        // The layout manager refuses vertical scrolling, so the list itself never scrolls and
        // shows all of its rows.
        privacyListRecycler.setLayoutManager(new LinearLayoutManager(getActivity()) {
            @Override public boolean canScrollVertically() {
                return false;
            }
        });

        privacyListRecycler.setAdapter(new AWPrivacyDataAdapter(getActivity(), getPrivacyLandingData(), fragmentCallback));

        mAcceptButton = mView.findViewById(R.id.gdpr_accept_button);

        // The button shows only when consent is required and this is not a preview. For example,
        // consent required with preview true gives GONE.
        if(mAwPrivacyController.getConsentRequired() && !previewPrivacyMode) {
            mAcceptButton.setVisibility(View.VISIBLE);
        } else {
            mAcceptButton.setVisibility(View.GONE);
        }

        // The listener is attached even when the button is hidden. A click reports acceptance
        // (true) for the landing screen.
        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragmentCallback.onUserAction(true, AWPrivacyFragmentsType.PRIVACY_LANDING_FRAGMENT);
            }
        });

        Toolbar toolbar =  mView.findViewById(R.id.gdpr_privacy_toolbar);
        if(previewPrivacyMode) {
           toolbar.setTitle(R.string.gdpr_privacy_details);
        } else {
            toolbar.setTitle(getString(R.string.gdpr_header));
        }
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        // Up navigation is enabled if any of the three conditions holds. It stays off only when
        // consent is required, reject is not shown and this is not a preview; in that case the
        // accept button is the only action on screen.
        if(privacyConfig.getPrivacyRejectShow() || !mAwPrivacyController.getConsentRequired() || previewPrivacyMode) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Builds two to four rows in a fixed order: optional device management, data collection,
     * permissions, then the optional enterprise policy. Each title and summary uses the config
     * text when non-empty and otherwise a string resource. Every row gets the same bold typeface.
     */
    private ArrayList<AWPrivacyData> getPrivacyLandingData() {
        ArrayList<AWPrivacyData> privacyLandingDataList = new ArrayList<AWPrivacyData>();

        Typeface boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);

        // The device management row appears only when a link is set; tapping it opens the web view
        // fragment on that link.
        if (privacyConfig.getDeviceManagementLink() != null && !TextUtils.isEmpty(privacyConfig.getDeviceManagementLink())) {
            AWPrivacyData deviceMgmtData = new AWPrivacyData();

            if (privacyConfig.getDeviceManagementTitle() != null && !TextUtils.isEmpty(privacyConfig.getDeviceManagementTitle())) {
                deviceMgmtData.setTitle(privacyConfig.getDeviceManagementTitle());
            } else {
                deviceMgmtData.setTitle(getString(R.string.gdpr_mdm_data));
            }

            if (privacyConfig.getDeviceManagementDescription() != null && !TextUtils.isEmpty(privacyConfig.getDeviceManagementDescription())) {
                deviceMgmtData.setSummary(privacyConfig.getDeviceManagementDescription());
            } else {
                deviceMgmtData.setSummary(getString(R.string.gdpr_mdm_data_summary));
            }

            deviceMgmtData.setFragment(AWPrivacyFragmentsType.WEBVIEW_FRAGMENT);
            deviceMgmtData.setUrl(privacyConfig.getDeviceManagementLink());
            deviceMgmtData.setTypeface(boldTypeface);
            deviceMgmtData.setWebTitle(getString(R.string.gdpr_mdm_device_mgmt_title));
            privacyLandingDataList.add(deviceMgmtData);
        }

        // The data collection row is always present and opens the data collected screen rather
        // than a URL.
        AWPrivacyData dataCollection = new AWPrivacyData();
        if (privacyConfig.getDataCollectionTitle() != null && !TextUtils.isEmpty(privacyConfig.getDataCollectionTitle())) {
            dataCollection.setTitle(privacyConfig.getDataCollectionTitle());
        } else {
            dataCollection.setTitle(getString(R.string.gdpr_data_collected_by, privacyConfig.getApplicationName()));
        }

        if (privacyConfig.getDataCollectionDescription() != null && !TextUtils.isEmpty(privacyConfig.getDataCollectionDescription())) {
            dataCollection.setSummary(privacyConfig.getDataCollectionDescription());
        } else {
            dataCollection.setSummary(getString(R.string.gdpr_privacy_summary));
        }
        dataCollection.setFragment(AWPrivacyFragmentsType.DATA_COLLECTED_FRAGMENT);
        dataCollection.setTypeface(boldTypeface);
        privacyLandingDataList.add(dataCollection);

        AWPrivacyData permissions = new AWPrivacyData();
        // The formatted default title is built even when a custom title replaces it.
        String title = getString(R.string.gdpr_permissions, privacyConfig.getApplicationName());

        if (privacyConfig.getAppPermissionTitle() != null && !TextUtils.isEmpty(privacyConfig.getAppPermissionTitle())) {
            permissions.setTitle(privacyConfig.getAppPermissionTitle());
        } else {
            permissions.setTitle(title);
        }

        if (privacyConfig.getAppPermissionDescription() != null && !TextUtils.isEmpty(privacyConfig.getAppPermissionDescription())) {
            permissions.setSummary(privacyConfig.getAppPermissionDescription());
        } else {
            permissions.setSummary(getString(R.string.gdpr_permissions_txt));
        }

        permissions.setFragment(AWPrivacyFragmentsType.APP_PERMISSION_FRAGMENT);
        permissions.setTypeface(boldTypeface);
        privacyLandingDataList.add(permissions);

        // This row depends on the show flag alone; with an empty link the URL simply stays unset.
        if (privacyConfig.getEnterprisePolicyShow()) {
            AWPrivacyData privacyData = new AWPrivacyData();

            if (!TextUtils.isEmpty(privacyConfig.getEnterprisePolicyLink())) {
                privacyData.setUrl(privacyConfig.getEnterprisePolicyLink());
            }
            if (privacyConfig.getEnterprisePolicyTitle() != null && !TextUtils.isEmpty(privacyConfig.getEnterprisePolicyTitle())) {
                privacyData.setTitle(privacyConfig.getEnterprisePolicyTitle());
            } else {
                privacyData.setTitle(getString(R.string.gdpr_customer_privacy));
            }

            if (privacyConfig.getEnterprisePolicyDescription() != null && !TextUtils.isEmpty(privacyConfig.getEnterprisePolicyDescription())) {
                privacyData.setSummary(privacyConfig.getEnterprisePolicyDescription());
            } else {
                // Unlike the other rows, a missing description falls back to an empty string
                // rather than a resource.
                privacyData.setSummary("");
            }

            privacyData.setFragment(AWPrivacyFragmentsType.WEBVIEW_FRAGMENT);
            privacyData.setTypeface(boldTypeface);
            // The web view title is always the resource string, even when a custom row title was
            // set above.
            privacyData.setWebTitle(getString(R.string.gdpr_customer_privacy));
            privacyLandingDataList.add(privacyData);
        }
        return privacyLandingDataList;
    }
}
