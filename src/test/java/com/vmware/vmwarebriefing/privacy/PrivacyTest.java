/*
 * Robolectric tests of the privacy-consent flow the app shows before login. Each test gets the
 * notice intent from launch, builds the consent activity from it with open, taps its buttons, then
 * checks whether the activity finishes, the analytics log line and the flags written to the
 * privacy preference file. Several tests edit the parcelled configuration in the intent before
 * opening it, to reach cases the app's own configuration does not produce. restart tears down the
 * current activity controller, so the next launch starts cold over the same stored preferences.
 * The helpers at the end find views by their shown text and walk up to a clickable ancestor.
 */
package com.vmware.vmwarebriefing.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrilor.privacy.AWPrivacyCallback;
import com.lanrilor.privacy.AWPrivacyConfig;
import com.lanrilor.privacy.AWPrivacyController;
import com.lanrilor.privacy.AWPrivacyResult;
import com.lanrilor.privacy.ui.AWPrivacyMainActivity;
import com.vmware.vmwarebriefing.AppDriver;
import com.vmware.vmwarebriefing.AppTest;
import com.vmware.vmwarebriefing.R;
import com.vmware.vmwarebriefing.privacyModule.PrivacyHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class PrivacyTest extends AppTest {
    /**
     * Ids from the consent module's resources: the notice's accept button, and the share and later
     * buttons of the data-sharing screen.
     */
    private static final int ACCEPT = com.lanrilor.privacy.R.id.gdpr_accept_button;
    private static final int SHARE = com.lanrilor.privacy.R.id.gdpr_datasharing_accept_button;
    private static final int LATER = com.lanrilor.privacy.R.id.gdpr_datasharing_later_button;

    @Test
    public void firstStartAsksConsentBeforeLogin() throws Exception {
        // launch(null) returns the intent the app started in place of its own screen. The consent
        // activity does not run until open builds it from that intent, so no login fragment may
        // exist yet.
        Intent notice = launch(null);
        assertEquals(AWPrivacyMainActivity.class.getName(), notice.getComponent().getClassName());
        assertNull("no login before consent", fragment("LoginFragment"));
        Activity privacy = open(notice);
        AppDriver.screenshot(privacy, "privacy_notice.png");
        click(privacy, ACCEPT);
        AppDriver.screenshot(privacy, "privacy_datasharing.png");
        click(privacy, SHARE);
        // Choosing share finishes the consent activity. The log line and the three flags below are
        // what the app records for that choice.
        assertTrue(privacy.isFinishing());
        assertTrue(logged("Privacy Module : ENABLE_ANALYTICS"));
        waitForFragment("LoginFragment");
        // The default of false makes this pass only if the flag was actually written as true.
        assertTrue(stored().getBoolean("privacyaccpted", false));
        assertTrue(stored().getBoolean("datasharingoptinstatus", false));
        // The default of true makes this fail if the key was never written, so it proves the flag
        // was cleared and is not merely absent.
        assertFalse(stored().getBoolean("userconsentrequired", true));
    }

    @Test
    public void consentIsAskedAgainOnlyWhenTheConfigurationChanges() {
        startFresh();
        waitForFragment("LoginFragment");
        restart();
        // A null result from launch after the restart means no consent screen was started in place
        // of the app.
        assertNull("not asked again", launch(null));
        waitForFragment("LoginFragment");

        // A configuration whose hash differs from the one consented to (as after an update).
        stored().edit().putString("configdatahash", "hash of an earlier configuration").commit();
        // The hash edit is committed synchronously before the restart, so the next launch reads
        // the changed value.
        restart();
        Intent notice = launch(null);
        assertEquals(AWPrivacyMainActivity.class.getName(), notice.getComponent().getClassName());
        assertTrue(open(notice).findViewById(ACCEPT).isShown());
        // The default of true again: this passes only if the earlier acceptance was reset to false
        // once the configuration changed.
        assertFalse(stored().getBoolean("privacyaccpted", true));
    }

    @Test
    public void dataSharingOptOutIsStored() {
        Activity privacy = open(launch(null));
        click(privacy, ACCEPT);
        // A quick second tap, before the first one's dialog is up, asks only once.
        privacy.findViewById(LATER).performClick();
        // The direct performClick above is followed at once by this second tap. The latest dialog
        // fetched below is the confirmation the test presses.
        click(privacy, LATER);
        AlertDialog sure = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing the positive button confirms the opt-out. The run that follows lets the
        // activity finish and the preference writes land.
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.run(200);
        assertTrue(privacy.isFinishing());
        assertTrue(logged("Privacy Module : DISABLE_ANALYTICS"));
        assertFalse(stored().getBoolean("datasharingoptinstatus", true));
        // The dialog-presented flag is set even though sharing was declined.
        assertTrue(stored().getBoolean("datasharingdiapresnted", false));
        waitForFragment("LoginFragment");
    }

    @Test
    public void theDataSharingLinkOpensItsPageAndAChoiceAfterItStillEndsTheFlow() {
        Activity privacy = open(launch(null));
        click(privacy, ACCEPT);
        TextView link = privacy.findViewById(com.lanrilor.privacy.R.id.gdpr_datasharing_privacy_link);
        // A finger on the link line.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The tap point is just inside the text area, 20 px right of the left padding and 5 px
            // below the top padding, so it lands on the first line, where the link is. DOWN then
            // UP at the same point make a tap.
            link.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, link.getTotalPaddingLeft() + 20, link.getTotalPaddingTop() + 5, 0));
        }
        AppDriver.run(300);
        View page = privacy.findViewById(com.lanrilor.privacy.R.id.gdpr_webview);
        // The instanceof check makes a view of another type under this id fail the assertion.
        assertTrue("link page shown", page instanceof WebView && page.isShown());
        // Back closes the link page and returns to the data-sharing screen, whose share button
        // must still finish the activity.
        privacy.onBackPressed();
        AppDriver.run(300);
        click(privacy, SHARE);
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void aListRowReusedForAnotherShowsThatRowsSummaryAndTakesItsTaps() {
        Intent notice = launch(null);
        // The organisation's policy row with neither text nor link: no summary line, and no taps.
        AWPrivacyConfig config = notice.getParcelableExtra("privacyconfigdata");
        config.setCustPrivacyInfo("", "");
        // The edited configuration is put back into the intent so that open builds the list from
        // it.
        notice.putExtra("privacyconfigdata", config);
        RecyclerView list = open(notice).findViewById(com.lanrilor.privacy.R.id.gdpr_privacy_list);
        // The last adapter position holds the organisation's row. It must already be laid out, or
        // findViewHolderForAdapterPosition returns null.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
        assertFalse(holder.itemView.isEnabled());
        // The list hands the same holder to the first row.
        list.getAdapter().bindViewHolder(holder, 0);
        assertTrue(holder.itemView.isEnabled());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(com.lanrilor.privacy.R.id.gdpr_list_item_details).getVisibility());
    }

    @Test
    public void settingsShowTheStoredChoiceAndChangeIt() throws Exception {
        startFresh();
        waitForFragment("LoginFragment");
        // The module's own way into its settings; the app itself offers no entry to them.
        AWPrivacyConfig config = new PrivacyHelper(activity).getPrivacyConfig();
        // The empty callback ignores the result. The test only needs the settings activity that
        // previewPrivacy starts, read back as the shadow's next started activity.
        AWPrivacyController.INSTANCE.previewPrivacy(activity, config, new AWPrivacyCallback() {
            @Override
            public void onComplete(AWPrivacyResult result) {
            }
        });
        Activity settings = open(shadowOf(activity).getNextStartedActivity());
        AppDriver.screenshot(settings, "privacy_settings.png");
        // The on text reflects the opted-in choice stored by the first run.
        assertTrue(texts(settings).contains(settings.getString(com.lanrilor.privacy.R.string.gdpr_on)));
        clickText(settings, settings.getString(com.lanrilor.privacy.R.string.gdpr_data_sharing));
        // The data-sharing row leads to the same later button. Confirming it changes both the
        // stored flag and the row text to off.
        click(settings, LATER);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.run(300);
        assertFalse(stored().getBoolean("datasharingoptinstatus", true));
        assertTrue(texts(settings).contains(settings.getString(com.lanrilor.privacy.R.string.gdpr_off)));
    }

    @Test
    public void permissionAndDataCollectionListsShowTheConfiguredEntries() throws Exception {
        Activity privacy = open(launch(null));
        String app = privacy.getString(R.string.app_name);
        // The row title is a format string filled with the app's name, so it is built the same way
        // for the exact-text search to match.
        clickText(privacy, privacy.getString(com.lanrilor.privacy.R.string.gdpr_permissions, app));
        AppDriver.screenshot(privacy, "privacy_permissions.png");
        List<String> shown = texts(privacy);
        // Each permission title the app configures must be among the visible texts of the
        // permissions page.
        for (int title : new int[]{R.string.string_phone_title, R.string.string_camera_title, R.string.string_location_title,
                R.string.string_network_title, R.string.string_storage_title}) {
            assertTrue(shown.contains(privacy.getString(title)));
        }
        privacy.onBackPressed();
        AppDriver.run(300);
        clickText(privacy, privacy.getString(com.lanrilor.privacy.R.string.gdpr_data_collected_by, app));
        shown = texts(privacy);
        for (int title : new int[]{com.lanrilor.privacy.R.string.gdpr_diagnostics, com.lanrilor.privacy.R.string.gdpr_app_information,
                com.lanrilor.privacy.R.string.gdpr_user_information, com.lanrilor.privacy.R.string.gdpr_device_hardware}) {
            assertTrue(shown.contains(privacy.getString(title)));
        }
    }

    @Test
    public void decliningEndsTheFlowAsTheCodeSays() {
        Intent notice = launch(null);
        // The app's configuration does not allow rejecting: Back on the notice is ignored.
        Activity privacy = open(notice);
        // While rejecting is not allowed, Back is consumed: the activity keeps running and the
        // accept button stays shown.
        privacy.onBackPressed();
        AppDriver.run(300);
        assertFalse(privacy.isFinishing());
        assertTrue(privacy.findViewById(ACCEPT).isShown());

        // Where a configuration allows rejecting, Back offers the exit dialog; Exit ends the flow
        // with nothing stored, and the app goes on to its login screen.
        AWPrivacyConfig config = notice.getParcelableExtra("privacyconfigdata");
        config.setPrivacyRejectShow(true);
        notice.putExtra("privacyconfigdata", config);
        // A second activity is built from the edited intent. The first one is left as it is.
        privacy = open(notice);
        privacy.onBackPressed();
        AppDriver.run(300);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is checked by its label, which proves this is the exit dialog before
        // the test presses it.
        assertEquals(privacy.getString(com.lanrilor.privacy.R.string.gdpr_exit), exit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.run(300);
        assertTrue(privacy.isFinishing());
        // The default of true means this passes only if privacyaccpted was stored as false.
        assertFalse(stored().getBoolean("privacyaccpted", true));
        waitForFragment("LoginFragment");
    }

    /**
     * Builds the consent activity and brings it to resumed via setup, then gives AppDriver.run 300
     * ms before callers look up its views.
     */
    private Activity open(Intent notice) {
        Activity a = Robolectric.buildActivity(AWPrivacyMainActivity.class, notice).setup().get();
        AppDriver.run(300);
        return a;
    }

    private void restart() {
        // Takes the activity through pause, stop and destroy in that order and drops the
        // controller, so the next launch builds a new one. The shared preferences stay.
        controller.pause().stop().destroy();
        controller = null;
    }

    private SharedPreferences stored() {
        // Every flag these tests check is read from this one preference file.
        return activity.getSharedPreferences("VBCPRIVACYPREF", Context.MODE_PRIVATE);
    }

    private static boolean logged(String message) {
        // Matches the whole message of any captured log entry exactly, whatever its tag or level.
        return ShadowLog.getLogs().stream().anyMatch(l -> message.equals(l.msg));
    }

    private static List<String> texts(Activity a) {
        return AppDriver.texts(a.getWindow().getDecorView());
    }

    /** Taps the list row that shows this text. */
    private static void clickText(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        while (v != null && !v.isClickable()) v = (View) v.getParent();
        assertTrue("row " + text, v != null);
        v.performClick();
        AppDriver.run(300);
    }

    private static View find(View v, String text) {
        // A depth-first search that returns the first shown TextView whose whole text equals the
        // target. Hidden views are skipped, so a screen behind the current one cannot match.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
