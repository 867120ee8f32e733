/*
 * Drives the signed-in app on a Robolectric host through its app-wide behaviour: push messages
 * handed to NotificationService on a worker thread, bottom tabs and the back stack, the navigation
 * drawer, the About screen with its licence and policy pages, and the web page fragments. Every
 * test first calls signIn() from the AppTest base. It then checks fragments, dialogs,
 * notifications or started intents through Robolectric shadows. The private helpers push(),
 * openDrawer() and drawFramesUntil() supply what the host would otherwise deliver: a RemoteMessage
 * bundle, a hamburger tap, and the frame draws that move the drawer's slide. Several tests also
 * write named PNG screenshots as they go.
 */
package com.vmware.vmwarebriefing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.vmware.vmwarebriefing.AppDriver;
import com.vmware.vmwarebriefing.AppTest;
import com.vmware.vmwarebriefing.R;
import com.vmware.vmwarebriefing.service.NotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

/** App-wide jobs: push messages, tabs and back, drawer, About, licences, privacy policy view, web pages. */
public class AppWideTest extends AppTest {


    /**
     * The activity is paused and stopped before the push, so the app is in the background. The
     * message must therefore become a posted system notification. Firing its content intent then
     * plays the user's tap.
     */
    @Test
    public void pushInBackgroundPostsNotificationWhoseTapOpensFeedbackDetails() throws Exception {
        signIn();
        controller.pause().stop();
        push("briefingFeedback", "Tell us how it went", "{\"briefingId\":\"b-live\",\"attendeeEmail\":\"alex.morgan@customer.example\"}");

        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Tell us how it went", shadowOf(n).getContentText().toString());
        // Sending the content intent stands for the tap. Robolectric records the activity start on
        // the application, so the next started intent is read from there rather than from the
        // activity.
        n.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap's intent reaches the existing activity through restart() and newIntent(), the
        // path a task brought back to the front takes.
        controller.restart().newIntent(tap).resume();

        // At 1.9 s of idled main looper the details screen must still be absent, matching the
        // assertion message's two-second delay. waitForFragment then lets the rest of that time
        // pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull("opened 2 s later", fragment("FeedbackDetailsFragment"));
        waitForFragment("FeedbackDetailsFragment");
        // The briefingId from the push data, b-live, must arrive as the fragment's tag_item
        // argument.
        assertEquals("b-live", fragment("FeedbackDetailsFragment").requireArguments().getString(activity.getString(R.string.tag_item)));
        AppDriver.screenshot(activity, "push-feedback.png");
    }

    @Test
    public void pushWhileOpenShowsSharedDialogWhoseViewNowOpensTheItem() throws Exception {
        signIn();
        // The activity stays resumed here. The same path must post no notification (count 0) and
        // instead show a dialog whose subtitle is the message title.
        push("shareItems", "Sam shared an item with you", "{\"briefingId\":\"b-live\",\"mediaId\":[\"m-pdf\"],\"sharedBy\":\"Sam Lee\"}");
        // Gives the main looper 300 ms, so that UI work handed over from the worker thread that
        // ran onMessageReceived is shown before the checks.
        AppDriver.run(300);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Sam shared an item with you", ((TextView) d.findViewById(R.id.tv_popup_subtitle)).getText().toString());
        d.findViewById(R.id.tv_popup_positive).performClick();
        waitForFragment("ViewSharedItemFragment");
        Fragment f = fragment("ViewSharedItemFragment");
        // The first entry of the mediaId array, m-pdf, becomes the fragment's tag_media_id
        // argument.
        assertEquals("m-pdf", f.requireArguments().getString(activity.getString(R.string.tag_media_id)));
        AppDriver.run(1500);
        AppDriver.screenshot(activity, "push-shared.png");
    }

    @Test
    public void pushWithoutItsDataStillOpensFeedbackDetails() throws Exception {
        signIn();
        // A null data string goes into the bundle as is. The details screen must still open, so
        // handling a feedback push cannot depend on its data payload.
        push("briefingFeedback", "Tell us how it went", null);
        waitForFragment("FeedbackDetailsFragment");
    }

    @Test
    public void aNewPushTokenIsSavedForTheSignedInUser() {
        signIn();
        // The e-mail is read after signIn, so the saved device record can be matched to the user
        // the renewed token belongs to.
        String email = com.vmware.vmwarebriefing.common.utils.SharedPrefsUtils.instance.getUserEmailId();
        Robolectric.buildService(NotificationService.class).create().get().onNewToken("token-renewed");
        // Polls the server's recorded devices until one record holds the new token, this user's id
        // as userId, and notification_opted true.
        waitFor(() -> server.devices().stream().anyMatch(d -> "token-renewed".equals(d.get("deviceToken").getAsString())
                && email.equals(d.get("userId").getAsString()) && d.get("notification_opted").getAsBoolean()));
    }

    @Test
    public void tabsBringBackOrOpenTheirScreensAndBackFollowsTheStack() throws Exception {
        signIn();
        click(R.id.menu_agenda);
        waitForFragment("AgendaFragment");
        click(R.id.menu_briefcase);
        waitForFragment("BriefcaseFragment");
        // The Briefcase tab and, below, the Feedback tab each receive the current briefing's id as
        // their tag_item argument.
        assertEquals(activity.getBriefingObject().getBriefingId(),
                fragment("BriefcaseFragment").requireArguments().getString(activity.getString(R.string.tag_item)));
        click(R.id.menu_feedback);
        waitForFragment("FeedbackListingFragment");
        assertEquals(activity.getBriefingObject().getBriefingId(),
                fragment("FeedbackListingFragment").requireArguments().getString(activity.getString(R.string.tag_item)));
        AppDriver.screenshot(activity, "tab-feedback.png");
        // Keeping this reference allows an identity check that reselecting Agenda brings back the
        // same instance rather than a new one. The Briefcase screen opened after it must then be
        // gone.
        Fragment agenda = fragment("AgendaFragment");
        click(R.id.menu_agenda);
        waitForFragment("AgendaFragment");
        assertTrue("the same agenda brought back", agenda == fragment("AgendaFragment"));
        assertNull(fragment("BriefcaseFragment"));
        // Back from the agenda leads to the dashboard, and back on the dashboard finishes the
        // activity instead of going further back.
        activity.onBackPressed();
        waitForFragment("DashboardFragment");
        activity.onBackPressed();
        assertTrue("back on the dashboard leaves the app", activity.isFinishing());
    }

    @Test
    public void drawerShowsTheUserAndLogsOutAfterConfirming() throws Exception {
        signIn();
        click(R.id.menu_agenda);
        waitForFragment("AgendaFragment");
        openDrawer();
        // The drawer header must show the signed-in user's initials and full name.
        assertEquals("AM", ((TextView) view(R.id.tv_nav_initials)).getText().toString());
        assertEquals("Alex Morgan", ((TextView) view(R.id.tv_nav_user_name)).getText().toString());
        AppDriver.screenshot(activity, "drawer.png");
        click(R.id.nav_menu_logout);
        // Logout asks first. The latest dialog carries are_you_sure_logout, and the test confirms
        // through its positive button.
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.are_you_sure_logout), ((TextView) d.findViewById(R.id.tv_popup_subtitle)).getText().toString());
        d.findViewById(R.id.tv_popup_positive).performClick();
        // Logout counts as done only when the login fragment is resumed and SharedPrefsUtils holds
        // an empty access token.
        waitFor(() -> fragment("LoginFragment") != null && fragment("LoginFragment").isResumed());
        waitFor(() -> android.text.TextUtils.isEmpty(com.vmware.vmwarebriefing.common.utils.SharedPrefsUtils.Companion.getInstance().getAccessToken()));
    }

    @Test
    public void aboutShowsVersionLicencesGlobalPageAndTheCentrePolicy() throws Exception {
        signIn();
        click(R.id.menu_agenda);
        waitForFragment("AgendaFragment");
        openDrawer();
        click(R.id.nav_menu_about);
        waitForFragment("AboutUsFragment");
        // Frames are drawn until the drawer has slid fully out of view, so the About content below
        // is read and captured without the drawer over it.
        drawFramesUntil(() -> !((DrawerLayout) view(R.id.drawer_layout)).isDrawerVisible(GravityCompat.START));
        // The expected text is built from the installed package's own versionName, so the check
        // holds whatever version the build carries.
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        assertEquals("Version " + info.versionName, ((TextView) view(R.id.tv_version)).getText().toString());
        AppDriver.screenshot(activity, "about.png");

        click(R.id.tv_open_source);
        waitForFragment("OpenSourceFragment");
        // More than 100 characters means the licence text has been filled in, not just the empty
        // view laid out.
        waitFor(() -> ((TextView) view(R.id.tv_textview)).getText().length() > 100);
        AppDriver.screenshot(activity, "licences.png");
        click(R.id.iv_toolbar_back);
        waitForFragment("AboutUsFragment");

        click(R.id.tv_vmware_global_privacy);
        waitForFragment("WebViewFragment");
        // The global privacy link must load an https URL into wv_news. The centre policy below is
        // instead loaded as an HTML string through loadData, and that string must contain its
        // heading.
        WebView global = pageLoaded(R.id.wv_news);
        assertTrue(shadowOf(global).getLastLoadedUrl().startsWith("https://"));
        click(R.id.iv_toolbar_back);
        waitForFragment("AboutUsFragment");

        click(R.id.tv_vbc_policy_agreement);
        waitForFragment("ViewPrivacyPolicyFragment");
        WebView policy = pageLoaded(R.id.wv_privacy);
        assertTrue(shadowOf(policy).getLastLoadData().data.contains("Visitor privacy policy"));
        AppDriver.screenshot(activity, "view-privacy-policy.png");
    }

    @Test
    public void newsPageLoadsItsUrlSendsMailtoToMailAndWantsNetwork() throws Exception {
        signIn();
        waitFor(() -> view(R.id.vmware_news) != null && view(R.id.vmware_news).isShown());
        click(R.id.vmware_news);
        waitForFragment("WebViewFragment");
        WebView news = pageLoaded(R.id.wv_news);
        // The news page loads a URL ending in /media/news.html.
        assertTrue(shadowOf(news).getLastLoadedUrl().endsWith("/media/news.html"));
        AppDriver.screenshot(activity, "news.png");
        // A mailto link is handed to the page's client as a main-frame GET with a gesture. The
        // client must start an ACTION_SENDTO intent carrying the same mailto URI.
        shadowOf(news).getWebViewClient().shouldOverrideUrlLoading(news, request("mailto:center@briefing.example"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:center@briefing.example", mail.getDataString());

        click(R.id.iv_toolbar_back);
        waitForFragment("DashboardFragment");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline. Opening news again must then show
        // the no-network dialog and leave the WebView with no URL loaded.
        shadowOf(cm).setActiveNetworkInfo(null);
        waitFor(() -> view(R.id.vmware_news) != null && view(R.id.vmware_news).isShown());
        click(R.id.vmware_news);
        waitForFragment("WebViewFragment");
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_network_connection_error_title), ((TextView) d.findViewById(R.id.tv_popup_title)).getText().toString());
        assertNull(shadowOf((WebView) view(R.id.wv_news)).getLastLoadedUrl());
    }

    @Test
    public void newsPageAsksAgainForAnotherHostsCertificateAndIgnoresAFinishAfterLeaving() {
        signIn();
        waitFor(() -> view(R.id.vmware_news) != null && view(R.id.vmware_news).isShown());
        click(R.id.vmware_news);
        waitForFragment("WebViewFragment");
        WebView news = pageLoaded(R.id.wv_news);
        android.webkit.WebViewClient client = shadowOf(news).getWebViewClient();
        // One answer object per certificate error. Its said field shows how the client settled
        // that error, and it stays null while the error is unanswered.
        CertAnswer first = new CertAnswer(), other = new CertAnswer(), again = new CertAnswer();
        // Two hosts report certificate errors back to back. Only one question is shown, and the
        // second is held until the first is answered.
        client.onReceivedSslError(news, first, badCert("https://news.example/"));
        client.onReceivedSslError(news, other, badCert("https://ads.example/pixel")); // while the first is asked
        AppDriver.run(200);
        Dialog asked = ShadowDialog.getLatestDialog();
        asked.onBackPressed(); // the back key neither answers nor drops the question
        assertTrue(asked.isShowing());
        ((androidx.appcompat.app.AlertDialog) asked).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppDriver.run(200);
        // Proceeding answers only the first host's error. The other host's error is still open and
        // gets a dialog of its own, which must now be showing.
        assertEquals("proceed", first.said);
        assertNull(other.said); // another host: asked in its own right
        assertTrue(ShadowDialog.getLatestDialog() != asked && ShadowDialog.getLatestDialog().isShowing());
        // A later error from the host already allowed is answered proceed at once, without a new
        // dialog.
        client.onReceivedSslError(news, again, badCert("https://news.example/more"));
        assertEquals("proceed", again.said);

        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick(); // leaves
        waitForFragment("DashboardFragment");
        client.onPageFinished(news, shadowOf(news).getLastLoadedUrl()); // the page finishes after the user left
        // Running the looper after the late finish lets any work it queued run after the fragment
        // is gone. The test passes only if none of it throws.
        AppDriver.run(200);
    }

    @Test
    public void newsPageComesBackAfterTheSystemEndedTheApp() {
        signIn();
        waitFor(() -> view(R.id.vmware_news) != null && view(R.id.vmware_news).isShown());
        click(R.id.vmware_news);
        waitForFragment("WebViewFragment");
        // Here the process-death restore from the AppTest base is run with the web page fragment
        // on top of the stack.
        restoreAfterProcessDeath();
    }

    /** Taps the hamburger and lets the drawer slide open. */
    private void openDrawer() {
        click(R.id.iv_toolbar_hamburger);
        drawFramesUntil(() -> ((DrawerLayout) view(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    /** The drawer slides as frames are drawn, which the host does only when asked: draws them until the condition holds. */
    private void drawFramesUntil(java.util.function.BooleanSupplier condition) {
        // A single 720 by 1280 ARGB bitmap is reused for every frame. Only the draw calls matter
        // for moving the drawer, not the pixels they leave.
        Bitmap frame = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        waitFor(() -> {
            activity.getWindow().getDecorView().draw(new Canvas(frame));
            return condition.getAsBoolean();
        });
    }

    /** Hands the service a message as the messaging service delivers one: notification keys plus the data map. */
    private void push(String type, String title, String data) throws InterruptedException {
        android.os.Bundle b = new android.os.Bundle();
        // The gcm.n. keys form the notification part that RemoteMessage reads, with gcm.n.title as
        // its title. type and data are plain entries of the message's data map.
        b.putString("from", "briefing-server");
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", title);
        b.putString("type", type);
        b.putString("data", data);
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        RemoteMessage message = new RemoteMessage(b);
        // onMessageReceived runs on a separate thread, as the messaging service calls it off the
        // main thread. join() then waits, so the message is fully handled before the test looks at
        // notifications or dialogs.
        Thread worker = new Thread(() -> service.onMessageReceived(message));
        worker.start();
        worker.join();
    }

    /**
     * Builds the smallest request shouldOverrideUrlLoading needs: the parsed URL, main frame, not
     * a redirect, with a user gesture, GET, and no headers.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }
}
