/*
 * Hosts every privacy screen in one container and picks the first one from the stored consent
 * state and the config passed in the intent. Fragments report list taps and consent answers
 * through the callback methods. These swap fragments, write the consent preferences and report a
 * result to the controller before finishing. fragmentsType and oldFragmentType track the screen on
 * display and its predecessor, because onBackPressed and onUserAction branch on them rather than
 * on the fragment stack. One shared bundle carries the config, the data model and the preview flag
 * to each new screen.
 */
package com.lanrilor.privacy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.lanrilor.privacy.AWPrivacyConfig;
import com.lanrilor.privacy.AWPrivacyController;
import com.lanrilor.privacy.AWPrivacyDataModel;
import com.lanrilor.privacy.AWPrivacyResult;
import com.lanrilor.privacy.AWPrivacyResultType;
import com.lanrilor.privacy.AWPrivacyUserOptInStatus;
import com.lanrilor.privacy.R;

public class AWPrivacyMainActivity extends AppCompatActivity implements AWPrivacyFragmentCallback,AWPrivacyDialogFragment.DialogYesNoCLickListener {

    /**
     * fragmentsType is the screen on display. oldFragmentType is the one back returns to, and only
     * one level is remembered, except while the data-sharing link's page is open:
     * linkOldFragmentType then keeps the data-sharing screen's own previous type.
     */
    private AWPrivacyFragmentsType fragmentsType;
    private AWPrivacyFragmentsType oldFragmentType;
    private AWPrivacyFragmentsType linkOldFragmentType;
    /**
     * These defaults apply when the intent carries no config.
     */
    private AWPrivacyConfig awPrivacyConfig = new AWPrivacyConfig();
    private final String FRAGMENTS_TYPE = "fragment_type";
    private final String OLD_FRAGMENTS_TYPE = "old_fragment_type";
    /**
     * Shared arguments for every screen opened here, filled in onCreate before any fragment is
     * created.
     */
    Bundle bundle = new Bundle();

    /**
     * Holds the preferences read and written here and receives the final result.
     */
    private AWPrivacyController mAwPrivacyController = AWPrivacyController.INSTANCE;

    /**
     * In preview mode the settings screen opens directly, and back never shows the exit dialog.
     */
    private Boolean previewPrivacyMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.gdpr_privacy_main);
        Intent awPrivacyDataModelIntent = getIntent();

        // The config is read first, so a data model passed under privacydata is set on that config
        // rather than on the default one.
        if (awPrivacyDataModelIntent.getExtras() != null && awPrivacyDataModelIntent.getExtras().containsKey("privacyconfigdata")) {
            awPrivacyConfig = (AWPrivacyConfig) awPrivacyDataModelIntent.getExtras().get("privacyconfigdata");
        }
        if (awPrivacyDataModelIntent.getExtras() != null && awPrivacyDataModelIntent.getExtras().containsKey("PREVIEW_PRIVACY_POLICY")) {
            previewPrivacyMode = (Boolean) awPrivacyDataModelIntent.getExtras().get("PREVIEW_PRIVACY_POLICY");
        }
        if (awPrivacyDataModelIntent.getExtras() != null && awPrivacyDataModelIntent.getExtras().containsKey("privacydata")) {
            awPrivacyConfig.setAwPrivacyDataModel((AWPrivacyDataModel) awPrivacyDataModelIntent.getExtras().get("privacydata"));
        }
        // Values of -1 and below leave the orientation unchanged.
        if (awPrivacyConfig.getPreferredScreenOrientation()>-1) {
            setRequestedOrientation(awPrivacyConfig.getPreferredScreenOrientation());
        }
        // The bundle is rebuilt on every creation, recreation included, so screens opened after a
        // restore still get their arguments.
        bundle.putParcelable("privacydata", awPrivacyConfig.getAwPrivacyDataModel());
        bundle.putParcelable("privacyconfigdata", awPrivacyConfig);
        bundle.putBoolean("PREVIEW_PRIVACY_POLICY", previewPrivacyMode);

        if (findViewById(R.id.gdpr_fragments_container) != null) {

            // On recreation the fragment manager restores the fragments itself. Only the two
            // screen types are read back, and no new screen is added.
            if (savedInstanceState != null) {

                fragmentsType = AWPrivacyFragmentsType.valueOf(savedInstanceState.getString(FRAGMENTS_TYPE));
                oldFragmentType = AWPrivacyFragmentsType.valueOf(savedInstanceState.getString(OLD_FRAGMENTS_TYPE));
                return;
            }

        if(previewPrivacyMode)
        {

            AWPrivacySettingFragment settingFragment = new AWPrivacySettingFragment();
            settingFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.gdpr_fragments_container, settingFragment).commit();
            fragmentsType = AWPrivacyFragmentsType.PRIVACY_SETTING_FRAGMENT;
            oldFragmentType = AWPrivacyFragmentsType.PRIVACY_SETTING_FRAGMENT;
        }
        else {

            // If consent is not yet accepted, the landing screen opens. Unlike the other first
            // screens it is added to the back stack, and back on it is handled in onBackPressed
            // instead of popping.
            if (mAwPrivacyController.getConsentRequired() && !mAwPrivacyController.getPrefvalue("privacyaccpted",false)) {
                AWPrivacyMainFragment privacyLandingFragment = new AWPrivacyMainFragment();
                privacyLandingFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().add(R.id.gdpr_fragments_container, privacyLandingFragment).addToBackStack(null).commit();
                fragmentsType = AWPrivacyFragmentsType.PRIVACY_LANDING_FRAGMENT;
                oldFragmentType = AWPrivacyFragmentsType.PRIVACY_LANDING_FRAGMENT;
            } else if (mAwPrivacyController.getConsentRequired() && mAwPrivacyController.getPrefvalue("privacyaccpted",false) && awPrivacyConfig.getDataSharingShow()) {
                AWPrivacyDataSharingFragment awPrivacyDataSharingFragment = new AWPrivacyDataSharingFragment();
                awPrivacyDataSharingFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.gdpr_fragments_container, awPrivacyDataSharingFragment).commit();
                fragmentsType = AWPrivacyFragmentsType.DATA_SHARING_FRAGMENT;
                // Old equals current here, so an answer on this screen goes through onBackPressed
                // rather than finish. With an empty back stack, that closes the activity.
                oldFragmentType = AWPrivacyFragmentsType.DATA_SHARING_FRAGMENT;
            } else {
                AWPrivacySettingFragment settingFragment = new AWPrivacySettingFragment();
                settingFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.gdpr_fragments_container, settingFragment).commit();
                fragmentsType = AWPrivacyFragmentsType.PRIVACY_SETTING_FRAGMENT;
                oldFragmentType = AWPrivacyFragmentsType.PRIVACY_SETTING_FRAGMENT;
            }
        }
        }
    }

    @Override
    public void onBackPressed() {
        // Preview mode pops without any exit prompt.
        if(previewPrivacyMode)
        {
            super.onBackPressed();
            fragmentsType=oldFragmentType;
            return;
        }

        // On the landing screen while consent is required, back never pops. It asks to exit when
        // the config allows rejecting, and otherwise does nothing.
        if (fragmentsType == AWPrivacyFragmentsType.PRIVACY_LANDING_FRAGMENT && mAwPrivacyController.getConsentRequired()) {
            if(awPrivacyConfig.getPrivacyRejectShow())
            {
                AWPrivacyDialogFragment awPrivacyDialogFragment = AWPrivacyDialogFragment.getInstance(getString(R.string.gdpr_exit_setup), getString(R.string.gdpr_exit_setup_txt), getString(R.string.gdpr_exit), getString(R.string.gdpr_datasharing_dialog_cancel));
                // This dialog has no target fragment, so confirming it reaches onYesClick below,
                // which reports a cancel.
                awPrivacyDialogFragment.show(getSupportFragmentManager(), "exitsetupdialog");
            }
        } else {
            // After popping, the screen type falls back to the single remembered previous type.
            // Leaving the data-sharing link's page also brings back the one kept before it.
            super.onBackPressed();
            fragmentsType=oldFragmentType;
            // Example: landing, then data sharing, then its link. Back leaves fragmentsType as
            // data sharing and oldFragmentType as landing again, so the later answer still
            // finishes.
            if (linkOldFragmentType != null) {
                oldFragmentType = linkOldFragmentType;
                linkOldFragmentType = null;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(FRAGMENTS_TYPE, fragmentsType.name());
        // Only these two types are saved, and both must be non-null here, as name() is called on
        // them.
        outState.putString(OLD_FRAGMENTS_TYPE, oldFragmentType.name());

    }

    @Override
    public void onUserAction(boolean consentGiven, AWPrivacyFragmentsType fragmentsType) {
        if (fragmentsType==AWPrivacyFragmentsType.PRIVACY_LANDING_FRAGMENT) {
            // A landing answer without consent changes nothing.
            if (consentGiven) {
                // With data sharing on, acceptance is stored before the question appears. Leaving
                // at that point still counts the policy as accepted, and the next start reopens
                // data sharing. oldFragmentType stays landing, so the later answer finishes.
                if (awPrivacyConfig.getDataSharingShow()) {
                    AWPrivacyDataSharingFragment awPrivacyDataSharingFragment = new AWPrivacyDataSharingFragment();
                    awPrivacyDataSharingFragment.setArguments(bundle);
                    //privacy accepted set to true before showing data sharing dialog
                    mAwPrivacyController.setPrefValue("privacyaccpted", true);
                    getSupportFragmentManager().beginTransaction().replace(R.id.gdpr_fragments_container, awPrivacyDataSharingFragment).addToBackStack(null).commit();
                    this.fragmentsType = AWPrivacyFragmentsType.DATA_SHARING_FRAGMENT;
                } else {
                    // Without data sharing, acceptance ends the flow. Sharing is stored as off and
                    // not presented, consent as no longer required, and the result reports
                    // analytics disabled.
                    mAwPrivacyController.setPrefValue("privacyaccpted", true);
                    mAwPrivacyController.setPrefValue("datasharingoptinstatus", false);
                    mAwPrivacyController.setPrefValue("datasharingdiapresnted", false);
                    mAwPrivacyController.setPrefValue("userconsentrequired", false);
                    mAwPrivacyController.triggerFeedbackComplete(new AWPrivacyResult(AWPrivacyResultType.SUCCESS,AWPrivacyUserOptInStatus.DISABLE_ANALYTICS));
                    finish();
                }
            }
        } else if (fragmentsType==AWPrivacyFragmentsType.DATA_SHARING_FRAGMENT) {

            // Any data-sharing answer stores acceptance, the choice and the fact that the question
            // was shown. It then reports analytics on or off to match.
            mAwPrivacyController.setPrefValue("privacyaccpted", true);
            mAwPrivacyController.setPrefValue("datasharingoptinstatus", consentGiven);
            mAwPrivacyController.setPrefValue("datasharingdiapresnted", true);
            mAwPrivacyController.setPrefValue("userconsentrequired", false);
            AWPrivacyUserOptInStatus userOptInStatus = consentGiven ? AWPrivacyUserOptInStatus.ENABLE_ANALYTICS : AWPrivacyUserOptInStatus.DISABLE_ANALYTICS;

            mAwPrivacyController.triggerFeedbackComplete(new AWPrivacyResult(AWPrivacyResultType.SUCCESS,userOptInStatus));
            // When the question was reached from landing, the flow ends here. When it was opened
            // elsewhere, the answer steps back one screen instead.
            if (oldFragmentType==AWPrivacyFragmentsType.PRIVACY_LANDING_FRAGMENT) {
                finish();
            } else {
                onBackPressed();
            }

        }
        else if (fragmentsType==AWPrivacyFragmentsType.WEBVIEW_FRAGMENT)
        {
            // The link always opens the fixed policy page. The local bundle shadows the shared
            // one, so the web page gets only its url and header.
            WebviewFragment webpage = new WebviewFragment();
            Bundle bundle=new Bundle();
            bundle.putString("url", "http://www.privacyvendor.example/help/privacy.html");
            bundle.putString("Webviewheader",getString(R.string.gdpr_vmware_privacy));
            webpage.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.gdpr_fragments_container,webpage).addToBackStack(null).commit();
            // The parameter fragmentsType shadows the field, and this.fragmentsType is the current
            // screen. It is saved first so back returns to it; the type it replaces is kept so the
            // landing check still holds after back.
            linkOldFragmentType=oldFragmentType;
            oldFragmentType=this.fragmentsType;
            this.fragmentsType=AWPrivacyFragmentsType.WEBVIEW_FRAGMENT;

        }
    }

    @Override
    public void onListItemSelected(AWPrivacyData dataModel, int position) {

        // Each case opens its screen on the back stack and updates only fragmentsType, so back
        // returns to oldFragmentType, the screen the activity started on. Example: settings, then
        // data collected, then back gives settings again.
        AWPrivacyFragmentsType fragmentType = dataModel.getFragment();

        switch (fragmentType) {

            // When consent is required, back on a landing screen opened from the list is handled
            // as on the first landing screen.
            case PRIVACY_LANDING_FRAGMENT:
                AWPrivacyMainFragment awPrivacyMainFragment = new AWPrivacyMainFragment();
                awPrivacyMainFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.gdpr_fragments_container, awPrivacyMainFragment).addToBackStack(null).commit();
                fragmentsType = AWPrivacyFragmentsType.PRIVACY_LANDING_FRAGMENT;
                break;
            case PRIVACY_SETTING_FRAGMENT:
                AWPrivacySettingFragment awPrivacySettingFragment = new AWPrivacySettingFragment();
                awPrivacySettingFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.gdpr_fragments_container, awPrivacySettingFragment).addToBackStack(null).commit();
                fragmentsType = AWPrivacyFragmentsType.PRIVACY_SETTING_FRAGMENT;
                break;
            case DATA_SHARING_FRAGMENT:
                AWPrivacyDataSharingFragment awPrivacyDataSharingFragment = new AWPrivacyDataSharingFragment();
                awPrivacyDataSharingFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.gdpr_fragments_container, awPrivacyDataSharingFragment).addToBackStack(null).commit();
                fragmentsType = AWPrivacyFragmentsType.DATA_SHARING_FRAGMENT;
                break;
            case DATA_COLLECTED_FRAGMENT:
                DataCollectionFragment dataCollectionFragment = new DataCollectionFragment();
                dataCollectionFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.gdpr_fragments_container, dataCollectionFragment).addToBackStack(null).commit();
                fragmentsType = AWPrivacyFragmentsType.DATA_COLLECTED_FRAGMENT;
                break;
            case APP_PERMISSION_FRAGMENT:
                AppPermissionFragment appPermission = new AppPermissionFragment();
                appPermission.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.gdpr_fragments_container, appPermission).addToBackStack(null).commit();
                fragmentsType = AWPrivacyFragmentsType.APP_PERMISSION_FRAGMENT;
                break;
            case WEBVIEW_FRAGMENT:
                // A row with an empty url changes nothing, matching the rows the adapter disables.
                // The local bundle carries only the row's url and title.
                if (!TextUtils.isEmpty(dataModel.getUrl())) {
                    WebviewFragment webpage = new WebviewFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", dataModel.getUrl());
                    bundle.putString("Webviewheader",dataModel.getWebTitle());
                    webpage.setArguments(bundle);
                    getSupportFragmentManager().beginTransaction().replace(R.id.gdpr_fragments_container, webpage).addToBackStack(null).commit();
                    fragmentsType = AWPrivacyFragmentsType.WEBVIEW_FRAGMENT;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onYesClick() {
        mAwPrivacyController.triggerFeedbackComplete(new AWPrivacyResult(AWPrivacyResultType.CANCEL,AWPrivacyUserOptInStatus.UNKNOWN));
        finish();
    }

    @Override
    public void onNoClick() {

    }
}
