/*
 * Robolectric tests for signing in and out: a passcode typed, from a link, from a QR code or by
 * e-mail, web sign-in, the privacy policy step, the walkthrough, logout and forced logout. Most
 * tests start on the login screen, push a passcode through, then pass the policy screen, which
 * must be accepted before a token is stored, and then the walkthrough. Helpers wait for a dialog
 * by its text, find the shown walkthrough page by its position tag, and run the main looper one
 * task at a time until a given API path is in flight, read from the running calls of the
 * controller's shared OkHttp client by reflection. That stepping lets two tests leave a screen
 * while its request is still under way.
 */
package com.vmware.vmwarebriefing.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.gson.JsonObject;
import com.vmware.vmwarebriefing.AppDriver;
import com.vmware.vmwarebriefing.AppTest;
import com.vmware.vmwarebriefing.R;
import com.vmware.vmwarebriefing.common.networks.controller.RetrofitController;
import com.vmware.vmwarebriefing.common.utils.SharedPrefsUtils;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSslErrorHandler;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

public class LoginTest extends AppTest {


    @Test
    public void passcodeTypedLeadsToTheDashboard() throws Exception {
        startFresh();
        waitForFragment("LoginFragment");
        AppDriver.screenshot(activity, "login.png");
        click(R.id.btn_login);
        // An empty field gets an error set on the EditText, and no dialog means no call was made.
        assertEquals(activity.getString(R.string.login_enter_passcode), ((EditText) view(R.id.et_passcode)).getError().toString());
        assertNull("an empty field makes no call", ShadowDialog.getLatestDialog());

        typeText(R.id.et_passcode, "999999");
        click(R.id.btn_login);
        // A passcode the server does not know gives the invalid-passcode dialog.
        waitForDialog(R.string.passcode_invalid_title).dismiss();

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network info the app treats the device as offline; the old value is kept
        // to restore below.
        shadowOf(cm).setActiveNetworkInfo(null);
        typeText(R.id.et_passcode, PASSCODE);
        click(R.id.btn_login);
        waitForDialog(R.string.no_network_connection_error_title).dismiss();
        shadowOf(cm).setActiveNetworkInfo(online);

        // With the network back, the passcode already in the field logs in.
        click(R.id.btn_login);
        waitForFragment("PrivacyPolicyFragment");
        // The token stays empty until the policy is accepted, and is stored only after the Agree
        // step.
        assertEquals("no token before the policy is accepted", "", prefs().getAccessToken());
        acceptPolicy();
        waitForWalkthrough();
        assertFalse(prefs().getAccessToken().isEmpty());
        click(R.id.btn_skip);
        waitForFragment("DashboardFragment");
        // Two seconds let the dashboard's calls finish before the screenshot and the text check.
        AppDriver.run(2000);
        AppDriver.screenshot(activity, "dashboard.png");
        assertTrue(texts().contains(activity.getString(R.string.contact_briefing_team)));
    }

    @Test
    public void passcodeLinkIsUsedAsIfTyped() {
        // A view intent whose last path segment is the passcode starts the same flow as typing;
        // the policy fragment records LoginFragment as its origin in fragmentName.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://briefing.example/app/passcode/" + PASSCODE)));
        waitForFragment("PrivacyPolicyFragment");
        assertEquals("LoginFragment", fragment("PrivacyPolicyFragment").getArguments().getString("fragmentName"));
    }

    @Test
    public void scannedQrCodeIsUsedAsIfTyped() throws Exception {
        startFresh();
        waitForFragment("LoginFragment");
        click(R.id.btn_scan_qr);
        // The scan button asks for the camera; the grant and its result are fed back by hand, as
        // the system's permission dialog would.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitForFragment("QRScannerFragment");
        AppDriver.screenshot(activity, "qr_scanner.png");
        ((QRCodeReaderView) view(R.id.qrdecoderview)).decodedText("https://briefing.example/app/passcode/" + PASSCODE);
        waitForFragment("PrivacyPolicyFragment");
        assertEquals("LoginFragment", fragment("PrivacyPolicyFragment").getArguments().getString("fragmentName"));
    }

    @Test
    public void newPasscodeByEmail() {
        startFresh();
        waitForFragment("LoginFragment");
        click(R.id.tv_new_passcode);
        typeText(R.id.et_email, "not an address");
        click(R.id.btn_send_passcode);
        // A malformed address is refused before any request.
        waitForDialog(R.string.please_enter_a_valid_email_address).dismiss();
        typeText(R.id.et_email, "nobody@customer.example");
        click(R.id.btn_send_passcode);
        waitForDialog(R.string.please_enter_a_valid_email_address).dismiss();
        // An address the server does not know gets the same dialog, and no mail is sent for either
        // attempt.
        assertTrue(server.sentEmails().isEmpty());

        typeText(R.id.et_email, "priya.shah@customer.example");
        click(R.id.btn_send_passcode);
        waitForDialog(R.string.passcode_sent_title).dismiss();
        JsonObject mail = server.sentEmails().get(0);
        assertEquals("priya.shah@customer.example", mail.getAsJsonArray("to").get(0).getAsString());
        // The mailed body holds a six-digit passcode; the first run of six digits is typed back
        // in.
        Matcher code = Pattern.compile("\\d{6}").matcher(mail.get("body").getAsString());
        assertTrue(code.find());
        typeText(R.id.et_passcode, code.group());
        click(R.id.btn_login);
        waitForFragment("PrivacyPolicyFragment");
    }

    @Test
    public void webSignInMarksTheUserInternal() throws Exception {
        startFresh();
        waitForFragment("LoginFragment");
        click(R.id.btn_web_login);
        waitForFragment("WebLoginFragment");
        waitFor(() -> shadowOf((WebView) view(R.id.wv_web_login)).getLastLoadedUrl() != null);
        WebView webView = (WebView) view(R.id.wv_web_login);
        AppDriver.screenshot(activity, "web_login.png");

        // The browser's part: the sign-in form is posted to the stand-in, which redirects with a code.
        Uri signIn = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        String base = System.getProperty("app.baseUrl");
        HttpURLConnection post = (HttpURLConnection) new URL(base.substring(0, base.indexOf('/', 8)) + signIn.getPath()).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read directly.
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        // The redirect_uri is taken from the page's own query, so the redirect comes back to the
        // address the app watches for.
        String form = "redirect_uri=" + URLEncoder.encode(signIn.getQueryParameter("redirect_uri"), "UTF-8")
                + "&email=sam.lee%40briefing.example&password=welcome1";
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        String redirect = post.getHeaderField("Location");
        // Handing the redirect to the web view's client must return true: the client takes the
        // code from it and carries on the sign-in.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));

        waitForFragment("PrivacyPolicyFragment");
        // The policy screen records the web sign-in as its origin.
        assertEquals("WebLoginFragment", fragment("PrivacyPolicyFragment").getArguments().getString("fragmentName"));
        acceptPolicy();
        waitForWalkthrough();
        // A web sign-in marks the user internal and not a partner.
        assertTrue(prefs().isInternalAttendee());
        assertFalse(prefs().isPartnerPersonaAttendee());
    }

    @Test
    public void disagreeingReturnsToLoginWithNothingStored() throws Exception {
        passcodeToPolicy();
        pageLoaded(R.id.wv_privacy);
        AppDriver.screenshot(activity, "privacy_policy.png");
        // Agree stays disabled until the terms box is ticked.
        assertFalse("agree waits for the box", view(R.id.btn_agree).isEnabled());
        click(R.id.btn_disagree);
        waitForFragment("LoginFragment");
        AppDriver.run(500);
        // Disagreeing leaves no token behind.
        assertEquals("", prefs().getAccessToken());
    }

    @Test
    public void walkthroughHasFourPagesAndIsShownOnce() throws Exception {
        passcodeToPolicy();
        acceptPolicy();
        waitForWalkthrough();
        AppDriver.screenshot(activity, "walkthrough.png");
        ViewPager pager = (ViewPager) view(R.id.walk_pager);
        // Next is pressed three times, moving from page 0 through 1 and 2 to page 3.
        for (int page = 0; page < 3; page++) {
            assertEquals(page, pager.getCurrentItem());
            currentPage(pager, R.id.btn_next).performClick();
            AppDriver.run(300);
        }
        assertEquals(3, pager.getCurrentItem());
        // The last page hides Skip and relabels Next as the get-started button.
        assertEquals(View.GONE, currentPage(pager, R.id.btn_skip).getVisibility());
        TextView getStarted = (TextView) currentPage(pager, R.id.btn_next);
        assertEquals(activity.getString(R.string.get_started), getStarted.getText().toString());
        getStarted.performClick();
        waitForFragment("DashboardFragment");

        controller.pause().stop().destroy();
        launch(null);
        waitForFragment("DashboardFragment");
        // A relaunch goes straight to the dashboard, so the walkthrough is shown only once.
        assertNull(fragment("WalkthroughFragment"));
    }

    @Test
    public void logoutAndForcedLogoutClearTheSessionAndANewLoginWorks() throws Exception {
        signIn();
        AppDriver.run(2000);
        click(R.id.iv_toolbar_hamburger);
        // The host draws no animation frames, so the drawer's slide is finished at once.
        ((DrawerLayout) view(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        click(R.id.nav_menu_logout);
        waitForDialog(R.string.are_you_sure_logout).findViewById(R.id.tv_popup_positive).performClick();
        waitFor(() -> fragment("LoginFragment") != null && fragment("LoginFragment").isResumed());
        waitFor(() -> prefs().getAccessToken().isEmpty());
        // Logout tells the server the device opts out of notifications.
        assertTrue(server.devices().stream().anyMatch(d -> d.has("notification_opted") && !d.get("notification_opted").getAsBoolean()));

        // The same person again: the policy is already accepted, so the dashboard follows at once.
        typeText(R.id.et_passcode, PASSCODE);
        click(R.id.btn_login);
        waitFor(() -> fragment("DashboardFragment") != null && fragment("DashboardFragment").isResumed());
        assertFalse(prefs().getAccessToken().isEmpty());

        // The server forgets the session: the next start meets 401, dialog 3, and logs out.
        server.stop();
        server = AppDriver.startBackend();
        controller.pause().stop().destroy();
        launch(null);
        waitForDialog(R.string.passcode_expired).findViewById(R.id.tv_popup_positive).performClick();
        waitFor(() -> fragment("LoginFragment") != null && fragment("LoginFragment").isResumed());
        waitFor(() -> prefs().getAccessToken().isEmpty());
    }

    @Test
    public void policyScreensKeepTheCertificateDialogUpUntilItIsAnswered() throws Exception {
        passcodeToPolicy();
        // pageLoaded returns the policy WebView, whose client then receives the certificate
        // errors.
        backLeavesTheCertificateDialogUp(pageLoaded(R.id.wv_privacy));
        acceptPolicy();
        waitForWalkthrough();
        click(R.id.btn_skip);
        waitForFragment("DashboardFragment");
        // Taps are ignored while a call is pending, so the dashboard's calls must end before the
        // drawer is used.
        waitFor(() -> !activity.isApiInProgress());
        openCentrePolicy();
        waitForFragment("ViewPrivacyPolicyFragment");
        backLeavesTheCertificateDialogUp(pageLoaded(R.id.wv_privacy));
    }

    @Test
    public void leavingThePolicyScreenBeforeItsTextFailsToComeIsSafe() throws Exception {
        startFresh();
        waitForFragment("LoginFragment");
        typeText(R.id.et_passcode, PASSCODE);
        view(R.id.btn_login).performClick();
        // The run first reaches the centres' file call and spins until it ends, so that call still
        // sees the old, valid session.
        stepUntilCalling("briefing_centers/file");
        while (calling("briefing_centers/file")) Thread.sleep(1);
        // The stand-in forgets the session, so the policy text call that follows meets 401.
        server.stop();
        server = AppDriver.startBackend();
        // Back is pressed while the policy text call is in flight; its 401 answer then arrives
        // after the screen has gone.
        stepUntilCalling("user/policy");
        activity.onBackPressed();
        waitForFragment("LoginFragment");
        // Half a second lets that late answer be handled; the test passes as long as nothing
        // throws.
        AppDriver.run(500);
    }

    @Test
    public void leavingTheCentrePolicyWhileItsTextIsOnTheWayIsSafe() throws Exception {
        signIn();
        openCentrePolicy();
        // The centre's policy text call is in flight when Back leaves the screen, and its answer
        // arrives after the screen has gone.
        stepUntilCalling("user/policy");
        activity.onBackPressed();
        waitForFragment("AboutUsFragment");
        AppDriver.run(500);
    }

    /** From the dashboard: drawer, About, the centre's policy (tapped, not waited for). */
    private void openCentrePolicy() {
        click(R.id.iv_toolbar_hamburger);
        ((DrawerLayout) view(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        click(R.id.nav_menu_about);
        waitForFragment("AboutUsFragment");
        // performClick is used instead of click() so nothing waits for the screen to open.
        view(R.id.tv_vbc_policy_agreement).performClick();
    }

    /** The page meets a certificate error: Back leaves the dialog up; Continue then settles it and one queued for the same host. */
    private void backLeavesTheCertificateDialogUp(WebView page) {
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Both handlers are built by Robolectric without a real constructor, so their proceed
        // calls can be read back later.
        SslErrorHandler first = Shadow.newInstanceOf(SslErrorHandler.class);
        SslErrorHandler second = Shadow.newInstanceOf(SslErrorHandler.class);
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("cdn.example", "Example CA", "", ""), "https://cdn.example/site.css");
        client.onReceivedSslError(page, first, error);
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        asked.onBackPressed();
        AppDriver.run(100);
        assertTrue("still asking", asked.isShowing());
        // The second error arrives while the dialog is still up and is expected to be settled by
        // the same Continue.
        client.onReceivedSslError(page, second, error);
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.run(100);
        assertTrue(((ShadowSslErrorHandler) Shadow.extract(first)).wasProceedCalled());
        assertTrue(((ShadowSslErrorHandler) Shadow.extract(second)).wasProceedCalled());
    }

    /** Whether the app has a call to this path under way (the API clients share one dispatcher). */
    private static boolean calling(String path) throws Exception {
        // sharedClient is a private field of the controller, read by reflection to reach its
        // OkHttp dispatcher.
        Field shared = RetrofitController.class.getDeclaredField("sharedClient");
        shared.setAccessible(true);
        // A call matches when its encoded path ends with the given path, so the host and any path
        // prefix are ignored.
        return ((OkHttpClient) shared.get(RetrofitController.Companion.getInstance())).dispatcher().runningCalls().stream()
                .anyMatch(c -> c.request().url().encodedPath().endsWith(path));
    }

    /** Runs the main thread's tasks one at a time until a call to this path is under way; its answer then waits for the main thread. */
    private static void stepUntilCalling(String path) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Ten seconds is the limit before the loop fails as timed out.
        long end = System.currentTimeMillis() + 10000;
        while (!calling(path)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // When idle, it sleeps a millisecond for the background call and moves the looper
            // clock 1 ms so delayed tasks come due; otherwise it runs just one task, so the loop
            // stops as soon as the call starts, before its answer is handled.
            if (main.isIdle()) {
                Thread.sleep(1);
                main.idleFor(Duration.ofMillis(1));
            } else {
                main.runOneTask();
            }
        }
    }

    private SharedPrefsUtils prefs() {
        return SharedPrefsUtils.Companion.getInstance();
    }

    private void acceptPolicy() {
        // The page is awaited first, then the box ticked, which enables Agree.
        pageLoaded(R.id.wv_privacy);
        click(R.id.cb_terms);
        click(R.id.btn_agree);
    }

    private void waitForWalkthrough() {
        waitFor(() -> fragment("WalkthroughFragment") != null && fragment("WalkthroughFragment").isResumed());
    }

    /** The view with this id on the walkthrough page now shown. */
    private static View currentPage(ViewPager pager, int id) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(i);
            // ViewPager keeps neighbouring pages as children too, so each page carries its
            // position as a tag on btn_next, compared against the current item as an Integer.
            if (Integer.valueOf(pager.getCurrentItem()).equals(page.findViewById(R.id.btn_next).getTag(R.string.tag_position))) {
                return page.findViewById(id);
            }
        }
        // No child holding the current position means the page is not yet built.
        throw new AssertionError("no page " + pager.getCurrentItem());
    }

    /** Waits until the app shows a dialog with this text, and returns it. */
    private Dialog waitForDialog(int textId) {
        String text = activity.getString(textId);
        // The dialog must be showing and contain the text somewhere in its window, not just be the
        // latest one made.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return ShadowDialog.getLatestDialog();
    }
}
