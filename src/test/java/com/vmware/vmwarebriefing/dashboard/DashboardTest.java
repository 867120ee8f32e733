/*
 * Robolectric UI tests for the dashboard screen. Each test signs in through the shared harness,
 * waits until the agenda cards are drawn and no agenda call is pending, then drives taps and
 * checks views, dialogs, started intents and what the test server recorded. The private helpers
 * read card titles out of the dashboard container, pick a row in the briefing picker by its name,
 * and collect a dialog's texts, so tests compare visible strings. Two tests reach the swipe
 * layout's private refresh listener by reflection to trigger a reload without a gesture, and one
 * test runs the two comparators on generated data with no UI at all.
 */
package com.vmware.vmwarebriefing.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.vmware.vmwarebriefing.AppDriver;
import com.vmware.vmwarebriefing.AppTest;
import com.vmware.vmwarebriefing.R;
import com.vmware.vmwarebriefing.common.networks.model.agenda.BriefingData;
import com.vmware.vmwarebriefing.common.networks.model.briefingUserDetails.Data;
import com.vmware.vmwarebriefing.common.utils.SharedPrefsUtils;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class DashboardTest extends AppTest {


    @Test
    public void dashboardShowsTheLiveBriefingsNextSession() throws Exception {
        signIn();
        // ready() is awaited before any assert, because cards can already be drawn while an agenda
        // call is still under way.
        waitFor(this::ready);
        AppDriver.screenshot(activity, "dashboard-cards.png");
        // The first card is the live briefing's next session, which depends on the hour of day at
        // the moment of the check (see nextSession).
        assertEquals(nextSession(), cardTitles().get(0));
        assertEquals("Briefing Agenda", ((TextView) view(R.id.tv_toolbar_title)).getText().toString());
    }

    @Test
    public void pickerSwitchesToAnotherBriefingRegistersAndHidesNfc() {
        signIn();
        // Waiting until the NFC button is shown for the first briefing is what gives the later
        // check, that it disappears, its meaning.
        waitFor(() -> ready() && view(R.id.fab_nfc).isShown());
        click(R.id.tv_toolbar_title);
        assertTrue(view(R.id.layout_briefing_list).isShown());
        clickBriefingRow("Northwind Traders follow-up");
        waitFor(() -> cardTitles().contains("Pilot review"));
        assertFalse(view(R.id.layout_briefing_list).isShown());
        waitFor(() -> !view(R.id.fab_nfc).isShown());
        // Choosing a row makes that briefing the activity's current object, which later screens
        // read.
        assertEquals("b-next", activity.getBriefingObject().getBriefingId());
        // The switch also registers the signed-in attendee for the chosen briefing, so the server
        // must hold one registration whose briefingId and email both match.
        waitFor(() -> server.registrations().stream().anyMatch(r -> "b-next".equals(r.get("briefingId").getAsString())
                && "alex.morgan@customer.example".equals(r.get("email").getAsString())));
    }

    @Test
    public void pullToRefreshAndResumeReloadTheBriefings() throws Exception {
        signIn();
        waitFor(this::ready);
        // Clearing the briefing object first means the wait below passes only once a reload has
        // set it again, not on what sign-in left behind.
        activity.setBriefingObject(null);
        SwipeRefreshLayout srl = (SwipeRefreshLayout) view(R.id.srl_dashboard);
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling onRefresh
        // on it runs the same reload as a swipe, with no gesture needed.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
        // !srl.isRefreshing() also requires the spinner to be turned off once the reload is done.
        waitFor(() -> activity.getBriefingObject() != null && cardTitles().contains(nextSession()) && !srl.isRefreshing());

        activity.setBriefingObject(null);
        // Pausing and resuming must trigger the same reload, since the object was cleared again
        // just before.
        controller.pause().resume();
        waitFor(() -> activity.getBriefingObject() != null && cardTitles().contains(nextSession()));
    }

    @Test
    public void essentialsTilesOpenTeamDiscoveryCentreAndNews() {
        signIn();
        // The essentials tiles exist only once the dashboard view is built, so they are awaited
        // again after each return to the dashboard below.
        waitFor(() -> view(R.id.vmware_news) != null);
        click(R.id.contact_briefing_team);
        waitForFragment("BriefingTeamFragment");
        click(R.id.iv_toolbar_back);
        waitForFragment("DashboardFragment");
        waitFor(() -> view(R.id.navigate_to_discovery_center) != null);
        click(R.id.navigate_to_discovery_center);
        waitForFragment("DiscoveryCenterFragment");
        click(R.id.iv_toolbar_back);
        waitForFragment("DashboardFragment");
        waitFor(() -> view(R.id.vmware_news) != null);
        click(R.id.vmware_news);
        waitForFragment("WebViewFragment");
        WebView news = pageLoaded(R.id.wv_news);
        // Only the path suffix is compared, so the check holds whatever host the page was loaded
        // from.
        assertTrue(shadowOf(news).getLastLoadedUrl().endsWith("/media/news.html"));
    }

    @Test
    public void wifiCredentialsInsideTheBriefingWindowOnly() throws Exception {
        signIn();
        waitFor(() -> view(R.id.connect_to_wifi) != null && activity.getBriefingObject() != null);
        // The tap waits until the fragment holds Wi-Fi details, so the dialog opened is the one
        // with credentials.
        waitFor(() -> ((DashboardFragment) fragment("DashboardFragment")).getWifiDetails() != null);
        click(R.id.connect_to_wifi);
        Dialog wifi = ShadowDialog.getLatestDialog();
        TextView user = wifi.findViewById(R.id.tv_username);
        assertEquals("alex.morgan-guest", user.getText().toString());
        // The copy icon puts the user name on the clipboard and then shows a copied dialog;
        // run(200) lets that posted work finish.
        wifi.findViewById(R.id.iv_wifi_dialog_username).performClick();
        AppDriver.run(200);
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("alex.morgan-guest", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains(activity.getString(R.string.copied)));
        ShadowDialog.getLatestDialog().dismiss();
        wifi.findViewById(R.id.btn_email_details).performClick();
        // The e-mail button starts a chooser, so the send intent is wrapped in EXTRA_INTENT and is
        // unwrapped before the action check.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(user.getText()));
        wifi.dismiss();

        // The second briefing is outside its window, so the same tile now answers with the
        // available-later text instead of credentials.
        click(R.id.tv_toolbar_title);
        clickBriefingRow("Northwind Traders follow-up");
        waitFor(() -> cardTitles().contains("Pilot review"));
        click(R.id.connect_to_wifi);
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains(activity.getString(R.string.wifi_credentials_will_be_available_later)));
        ShadowDialog.getLatestDialog().dismiss();

        // With the internal-attendee flag set directly in shared prefs, the tile answers with the
        // not-available text for this briefing.
        SharedPrefsUtils.instance.setInternalAttendee(true);
        click(R.id.connect_to_wifi);
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains(activity.getString(R.string.wifi_not_available)));
    }

    @Test
    public void sessionCardOpensItsDetailsAndAttendeeTheirProfile() {
        signIn();
        waitFor(this::ready);
        click(R.id.rl_item_upcoming_agenda);
        waitForFragment("AgendaDetailsFragment");
        // Back must return to the dashboard, and ready() is awaited again before the attendee
        // label is read.
        activity.onBackPressed();
        waitForFragment("DashboardFragment");
        waitFor(this::ready);
        String attendee = ((TextView) view(R.id.tv_agenda_attendee_1)).getText().toString();
        click(R.id.tv_agenda_attendee_1);
        waitForFragment("UserDetailsFragment");
        // The attendee label must start with the first three characters of the profile header
        // name; substring(0, 3) throws if the header is shorter than three.
        assertTrue(attendee.startsWith(((TextView) view(R.id.tv_user_header_name)).getText().toString().substring(0, 3)));
    }

    @Test
    public void nfcButtonOpensTheScanSheet() {
        // Both NFC features are declared before sign-in, so the dashboard finds an adapter when it
        // is built; the adapter is enabled later, just before the tap.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.nfc.any", true);
        signIn();
        waitFor(() -> view(R.id.fab_nfc).isShown());
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        click(R.id.fab_nfc);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The cancel view identifies the scan sheet among dialogs.
        assertTrue(sheet.isShowing() && sheet.findViewById(R.id.tv_nfc_scan_cancel) != null);
    }

    @Test
    public void hamburgerOpensTheDrawerWithTheFetchedProfile() {
        signIn();
        waitFor(this::ready);
        click(R.id.iv_toolbar_hamburger);
        DrawerLayout drawer = (DrawerLayout) view(R.id.drawer_layout);
        // drawFrame sits inside the wait, so each poll draws one frame and advances the drawer's
        // slide until isDrawerOpen turns true.
        waitFor(() -> drawFrame() && drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("Alex Morgan", ((TextView) view(R.id.tv_nav_user_name)).getText().toString());
    }

    @Test
    public void expiredTokenOnRefreshLogsOut() throws Exception {
        signIn();
        waitFor(this::ready);
        // Replacing the stored token makes the next request fail its auth, so the refresh must
        // lead to the login screen with the briefing data cleared.
        SharedPrefsUtils.instance.setAccessToken("expired");
        SwipeRefreshLayout srl = (SwipeRefreshLayout) view(R.id.srl_dashboard);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
        waitFor(() -> fragment("LoginFragment") != null && fragment("LoginFragment").isResumed());
        assertTrue(activity.getBriefingData() == null);
    }

    /** The dashboard's sorts, on lists where briefings lacking a date or an end lie among dated ones: dated ones in order, the rest last. */
    @Test
    public void briefingSortsKeepDatedOnesInOrderAndPutTheRestLast() {
        Gson gson = new Gson();
        List<BriefingData> briefings = new ArrayList<>();
        List<Data> details = new ArrayList<>();
        // Forty items, of which i % 3 == 0 gives 14 undated and the other 26 dated; the day is 1 +
        // (i * 7) % 28, so i = 1 and i = 5 both get day 8 with hours 01 and 05, mixing equal days
        // with different times.
        for (int i = 0; i < 40; i++) {
            String day = String.format("2026-12-%02d", 1 + (i * 7) % 28), hour = String.format("%02d:00:00", i % 24);
            if (i % 3 != 0) {
                // Only the end date and end time feed the check below, so the start date is held
                // fixed and the varied day goes in scheduled_end_date.
                briefings.add(gson.fromJson("{scheduled_date:'2026-12-01',scheduled_end_date:'" + day + "',end_time:'" + hour + "'}", BriefingData.class));
                details.add(gson.fromJson("{scheduled_date:'" + day + "',start_time:'" + hour + "'}", Data.class));
            } else {
                // no date at all, or a start date with no end
                briefings.add(gson.fromJson(i % 2 == 0 ? "{}" : "{scheduled_date:'2026-12-01'}", BriefingData.class));
                // Every undated briefing is paired with an empty details entry, so both lists
                // carry the same number of undated items.
                details.add(gson.fromJson("{}", Data.class));
            }
        }
        Collections.sort(briefings, new SortBriefingsComparator());
        Collections.sort(details, new UserDetailsResultComparator());
        List<String> ends = new ArrayList<>();
        // A null end time marks either undated shape; otherwise the key is "date time", whose
        // zero-padded format makes string order match time order.
        for (BriefingData b : briefings) ends.add(b.getEndTime() == null ? null : b.getScheduledEndDate() + " " + b.getEndTime());
        List<String> starts = new ArrayList<>();
        for (Data d : details) starts.add(d.getScheduledDate() == null ? null : d.getScheduledDate() + " " + d.getStartTime());
        assertInOrderThenUndated(ends);
        assertInOrderThenUndated(starts);
    }

    private static void assertInOrderThenUndated(List<String> sorted) {
        // dated counts the non-null keys; every position below it must be non-null and ascending,
        // every position from it on null.
        int dated = (int) sorted.stream().filter(Objects::nonNull).count();
        for (int i = 0; i < sorted.size(); i++) {
            // The whole list is the failure message, so a wrong order shows in full.
            assertEquals(sorted.toString(), i < dated, sorted.get(i) != null);
            if (i > 0 && i < dated) assertTrue(sorted.toString(), sorted.get(i - 1).compareTo(sorted.get(i)) <= 0);
        }
    }

    /** The session the seeded live briefing has next: today's lab until noon, then tomorrow's wrap-up. */
    private static String nextSession() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12 ? "Hands-on lab" : "Wrap-up and next steps";
    }

    /** Cards shown and no agenda call pending: the dashboard drops taps while one is (isApiInProgress). */
    private boolean ready() {
        return !cardTitles().isEmpty() && !activity.isApiInProgress();
    }

    /** Draws the window as the screen would: the drawer's slide advances as frames are drawn. */
    private boolean drawFrame() {
        View root = activity.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1x1, because createBitmap rejects a zero width or
        // height, which the root has before its first layout.
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888)));
        // It always returns true so it can sit in an && chain purely for its drawing side effect.
        return true;
    }

    private List<String> cardTitles() {
        List<String> titles = new ArrayList<>();
        ViewGroup cards = (ViewGroup) view(R.id.dashboard_container);
        // A missing or hidden container gives an empty list rather than an error, which ready()
        // relies on to mean no cards yet.
        if (cards == null || !cards.isShown()) return titles;
        for (int i = 0; i < cards.getChildCount(); i++) {
            // Every child of the container must hold tv_agenda_title; a child without it throws
            // here.
            titles.add(((TextView) cards.getChildAt(i).findViewById(R.id.tv_agenda_title)).getText().toString());
        }
        return titles;
    }

    private void clickBriefingRow(String title) {
        RecyclerView list = (RecyclerView) view(R.id.rv_briefing);
        // At least two bound rows are awaited, since the picker must offer a briefing other than
        // the first.
        waitFor(() -> list.getChildCount() > 1);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.tv_briefing_name)).getText().toString())) {
                // The click goes to main_briefing_item inside the row, not the row itself;
                // run(300) lets the switch start before returning.
                row.findViewById(R.id.main_briefing_item).performClick();
                AppDriver.run(300);
                return;
            }
        }
        // Only bound children are searched, so a row that is scrolled out of view is reported as
        // missing.
        throw new AssertionError("no row " + title);
    }

    private static String dialogText(Dialog dialog) {
        // A missing or closed dialog gives an empty string, so contains checks on it simply fail
        // rather than throw.
        return dialog != null && dialog.isShowing() ? AppDriver.texts(dialog.getWindow().getDecorView()).toString() : "";
    }
}
