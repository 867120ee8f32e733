package com.vmware.vmwarebriefing;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrilor.privacy.ui.AWPrivacyMainActivity;
import com.squareup.picasso.PicassoProvider;
import com.vmware.vmwarebriefing.activity.MainActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.backend.BackendServer;

/** Starts the app as its launcher would, against the backend stand-in, and drives it as a person does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected static final String PASSCODE = "246810";
    protected static BackendServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** Each test meets a fresh backend stand-in (signIn() passes the policy screen once per server); Picasso's provider started as the system would. */
    @Before
    public void freshBackend() throws Exception {
        if (server != null) server.stop();
        server = AppDriver.startBackend();
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    @After
    public void closeApp() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Launches MainActivity; returns the activity it starts (the privacy notice on a fresh install), or null. */
    protected Intent launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        AppDriver.run(300);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The browser's certificate-error handle: records the app's answer. */
    public static class CertAnswer extends android.webkit.SslErrorHandler {
        public String said;
        @Override public void proceed() { said = "proceed"; }
        @Override public void cancel() { said = "cancel"; }
    }

    /** An untrusted-certificate error for a page address. */
    protected static android.net.http.SslError badCert(String url) {
        return new android.net.http.SslError(android.net.http.SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, url);
    }

    /** The system ends the process and restores the app from its saved state: it comes back on the dashboard. */
    protected void restoreAfterProcessDeath() {
        android.os.Bundle saved = new android.os.Bundle();
        controller.pause().saveInstanceState(saved).stop().destroy();
        controller = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
        activity = controller.get();
        waitForFragment("DashboardFragment");
        waitFor(() -> !activity.isApiInProgress()); // as after signIn()
    }

    /** A fresh start: the privacy notice is accepted (consent and data sharing), which leads to the login screen. */
    protected void startFresh() {
        Intent privacy = launch(null);
        assertTrue("privacy notice started", privacy != null
                && AWPrivacyMainActivity.class.getName().equals(privacy.getComponent().getClassName()));
        ActivityController<AWPrivacyMainActivity> notice = Robolectric.buildActivity(AWPrivacyMainActivity.class, privacy).setup();
        click(notice.get(), com.lanrilor.privacy.R.id.gdpr_accept_button);
        click(notice.get(), com.lanrilor.privacy.R.id.gdpr_datasharing_accept_button);
        notice.pause().stop().destroy();
        AppDriver.run(300);
    }

    /** A fresh start, then a seeded passcode sent from the login screen: the policy screen. */
    protected void passcodeToPolicy() {
        startFresh();
        waitForFragment("LoginFragment");
        typeText(R.id.et_passcode, PASSCODE);
        click(R.id.btn_login);
        waitForFragment("PrivacyPolicyFragment");
    }

    /** A fresh start, then sign-in with a seeded passcode and the policy accepted, past the walkthrough: the dashboard. */
    protected void signIn() {
        passcodeToPolicy();
        pageLoaded(R.id.wv_privacy);
        click(R.id.cb_terms);
        click(R.id.btn_agree);
        waitFor(() -> fragment("WalkthroughFragment") != null && fragment("WalkthroughFragment").isResumed());
        click(R.id.btn_skip);
        waitForFragment("DashboardFragment");
        // The dashboard drops taps while its calls are under way (isApiInProgress), as a person waits for it.
        waitFor(() -> !activity.isApiInProgress());
    }

    /** Plays the browser's part: once the app has handed the WebView a page, tells its client the page finished. */
    protected WebView pageLoaded(int webViewId) {
        waitFor(() -> {
            WebView w = (WebView) view(webViewId);
            return w != null && (shadowOf(w).getLastLoadedUrl() != null || shadowOf(w).getLastLoadDataWithBaseURL() != null
                    || shadowOf(w).getLastLoadData() != null) && shadowOf(w).getWebViewClient() != null;
        });
        WebView w = (WebView) view(webViewId);
        String url = shadowOf(w).getLastLoadedUrl();
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
        AppDriver.run(100);
        return w;
    }

    protected Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected void waitForFragment(String tag) {
        waitFor(() -> tag.equals(activity.getActiveFragment()) && fragment(tag) != null && fragment(tag).isResumed());
    }

    protected void waitFor(java.util.function.BooleanSupplier condition) {
        assertTrue("timed out", AppDriver.waitFor(condition, 10000));
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected void click(int id) {
        click(activity, id);
    }

    protected static void click(Activity on, int id) {
        View v = on.findViewById(id);
        assertTrue("view " + on.getResources().getResourceEntryName(id) + " shown", v != null && v.isShown());
        v.performClick();
        AppDriver.run(200);
    }

    protected void typeText(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /** The shown row of a list whose texts include the given one, scrolled to if needed. */
    protected View row(RecyclerView list, String text) {
        for (int pos = 0; pos < list.getAdapter().getItemCount(); pos++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(pos);
            if (h == null) {
                list.scrollToPosition(pos);
                AppDriver.run(200);
                h = list.findViewHolderForAdapterPosition(pos);
            }
            if (h != null && AppDriver.texts(h.itemView).contains(text)) return h.itemView;
        }
        fail("no row shows " + text);
        return null;
    }

    /** Taps a shown view as a person does. */
    protected void tap(View v) {
        assertTrue(v.isShown());
        v.performClick();
        AppDriver.run(300);
    }

    protected java.util.List<String> texts() {
        return AppDriver.texts(activity.getWindow().getDecorView());
    }
}
