/*
 * Drives the briefcase screens end to end under Robolectric: each test taps through the Briefcase
 * tab, then checks both the views and what the local backend server recorded. A second client
 * built on HttpURLConnection (token, clip, api, http) plays another device or another attendee,
 * and changes server state before or during a test. Helpers such as openBriefcase, openShare, card
 * and cardAt wait for fragments and RecyclerView layout, and scroll each card into view because
 * only holders that have been laid out can be found. Some tests restart the backend from an edited
 * copy of the seed file. The "app.baseUrl" system property is shared by the app and by http, so
 * startBackend must run before signIn.
 */
package com.vmware.vmwarebriefing.briefcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.vmware.vmwarebriefing.AppDriver;
import com.vmware.vmwarebriefing.AppTest;
import com.vmware.vmwarebriefing.R;
import com.vmware.vmwarebriefing.common.utils.SharedPrefsUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendServer;

/** Briefcase jobs (issue 12), driven from the Briefcase tab as a person does. */
public class BriefcaseTest extends AppTest {
    /**
     * The briefing id used in every clip, delete and share request and in openSharedItem's
     * arguments; server.briefcaseItems is always queried per user and this briefing.
     */
    private static final String BRIEFING = "b-live";
    /**
     * Titles exactly as tv_briefcase_card_title shows them; card() and titles() compare against
     * these strings, so any change in the seed's titles must be made here too.
     */
    private static final String VIDEO = "Platform overview.mp4";
    private static final String IMAGE = "Reference architecture.png";
    private static final String PDF = "Security whitepaper.pdf";
    private static final String WEB = "Customer stories";


    @Test
    public void listShowsNoItemsThenNewestFirstOnPullToRefresh() throws Exception {
        // A token fetched straight from the auth route is a second session of the same user, so
        // the deletions made with it are what the app sees when it first loads; each seeded item
        // is removed with its own delete request carrying one id.
        String alex = token(PASSCODE); // the same person on another device empties the briefcase
        for (JsonObject item : server.briefcaseItems("u-alex", BRIEFING)) {
            api(alex, "downstream/user/delete/briefcase?briefingId=" + BRIEFING,
                    "{\"briefingId\":\"" + BRIEFING + "\",\"id\":[\"" + item.get("id").getAsString() + "\"]}");
        }
        signIn();
        click(R.id.menu_briefcase);
        waitForFragment("BriefcaseFragment");
        // With nothing in the briefcase, the list shows the two empty-state texts instead of
        // cards.
        waitFor(() -> texts().contains(activity.getString(R.string.hey_no_items_clipped_yet)));
        assertTrue(texts().contains(activity.getString(R.string.your_clipped_items_will_appear_here)));
        AppDriver.screenshot(activity, "briefcase-empty.png");

        clip(alex, "4711");
        clip(alex, "4712");
        SwipeRefreshLayout srl = (SwipeRefreshLayout) view(R.id.srl_briefcase);
        // Reads the SwipeRefreshLayout's private listener by reflection and calls onRefresh, which
        // runs the app's reload without simulating a drag; if the library renames this field, the
        // test throws NoSuchFieldException.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh(); // the pull gesture's end
        // Newest first: the item from the second clip must sit above the one from the first, and
        // nothing else may be listed.
        waitFor(() -> titles().equals(List.of(WEB, PDF)));
        assertTrue(texts().contains(activity.getString(R.string.clipped_by_me)));
        AppDriver.screenshot(activity, "briefcase-list.png");
    }

    @Test
    public void briefcaseSwitchedOffForTheCentreShowsNotAvailable() throws Exception {
        Gson gson = new Gson();
        // A copy of the seed with briefcaseEnabled set to false on its "center" object;
        // startBackend replaces the running server, so the app sees a switched-off centre from
        // sign-in on.
        JsonObject seed = gson.fromJson(Files.readString(Paths.get("stubs", "backend", "seed.json")), JsonObject.class);
        seed.getAsJsonObject("center").addProperty("briefcaseEnabled", false);
        Path file = Files.createTempFile("seed", ".json");
        file.toFile().deleteOnExit();
        Files.writeString(file, gson.toJson(seed));
        startBackend(file);
        signIn();
        click(R.id.menu_briefcase);
        waitForFragment("BriefcaseFragment");
        assertTrue(texts().contains(activity.getString(R.string.briefcase_is_not_available_for_this_location)));
        assertTrue(texts().contains(activity.getString(R.string.briefcase_not_available)));
    }

    @Test
    public void eachKindOfItemOpensFullScreen() throws Exception {
        String alex = token(PASSCODE);
        clip(alex, "4711");
        clip(alex, "4712");
        // 4 is the two seeded items plus the two just clipped; openBriefcase(2) in the other tests
        // counts the seeded pair alone.
        openBriefcase(4);

        openCard(VIDEO);
        // The viewer must have handed the player the video's media URL and set it to start playing
        // at once.
        SimpleExoPlayer player = ((SimpleExoPlayerView) view(R.id.video_player)).getPlayer();
        assertTrue(((ExtractorMediaSource) player.getMediaSource()).getUri().toString().endsWith("/media/platform-overview.mp4"));
        assertTrue(player.getPlayWhenReady());
        closeViewer();

        openCard(IMAGE);
        waitFor(() -> ((ImageView) view(R.id.iv_briefcase_pinchimage)).getDrawable() != null);
        AppDriver.screenshot(activity, "briefcase-image.png");
        closeViewer();

        openCard(PDF);
        // pages reads PDFView's private page count; it is 1 once the one-page document has been
        // fetched and loaded, and 0 before that.
        waitFor(() -> pages((PDFView) view(R.id.pdf_viewer)) == 1);
        // While the PDF is shown, the error panel must stay hidden.
        assertTrue(!view(R.id.rl_briefcase_empty).isShown());
        closeViewer();

        openCard(WEB);
        waitFor(() -> String.valueOf(shadowOf((WebView) view(R.id.wv_briefcase)).getLastLoadedUrl()).endsWith("/media/customer-stories.html"));
        closeViewer();

        server.stop(); // the file can no longer be fetched
        // Opening the same card with the server down must end in the error panel rather than an
        // empty or stuck viewer.
        openCard(PDF);
        waitFor(() -> view(R.id.rl_briefcase_empty).isShown());
    }

    @Test
    public void deleteAfterConfirmReloadsTheListWithoutTheItem() throws Exception {
        openBriefcase(2);
        // The trash icon asks before deleting; AppDriver.run(200) lets the main looper show the
        // dialog, which is then read back through ShadowDialog.
        card(VIDEO).findViewById(R.id.iv_briefcase_trash).performClick();
        AppDriver.run(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.deleting_selected_item)));
        dialog.findViewById(R.id.tv_popup_positive).performClick(); // "yes, delete this"
        waitFor(() -> titles().equals(List.of(IMAGE)));
        // The delete reached the server too: of the two seeded items, only one remains there.
        assertEquals(1, server.briefcaseItems("u-alex", BRIEFING).size());
    }

    @Test
    public void previewRefusesShareUntilTickedAndKeepsTheNote() throws Exception {
        openBriefcase(2);
        card(IMAGE).findViewById(R.id.iv_briefcase_share).performClick();
        waitForFragment("PreviewShareItemFragment");
        waitFor(() -> ((ImageView) view(R.id.iv_briefcase_pinchimage)).getDrawable() != null);

        // Without the tick, Share is refused with a dialog that is closed through its single
        // negative button, and the screen stays on the preview.
        click(R.id.btn_share);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.texts(refused.getWindow().getDecorView()).contains(activity.getString(R.string.please_select_item_to_share)));
        refused.findViewById(R.id.tv_popup_single_negative).performClick();

        writeNote("Storage tier on the left");
        click(R.id.tv_edit_note);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // writeNote flipped the sheet to child 1 and saved the note; opening the sheet again lands
        // on that same child, with the text kept.
        assertEquals(1, ((ViewFlipper) sheet.findViewById(R.id.vf_share)).getDisplayedChild());
        assertEquals("Storage tier on the left", ((EditText) sheet.findViewById(R.id.et_share_note)).getText().toString());
        sheet.dismiss();
        AppDriver.screenshot(activity, "briefcase-preview.png");

        // Only after the tick does Share move on, and the share screen names the item being
        // shared.
        click(R.id.iv_tick_share);
        click(R.id.btn_share);
        waitForFragment("ShareBriefcaseFragment");
        assertTrue(texts().contains(IMAGE));
    }

    @Test
    public void shareWithAttendeesOneByOneOrAllIsRecordedForEach() throws Exception {
        openShare(VIDEO, "Watch from minute three");
        RecyclerView attendees = (RecyclerView) view(R.id.share_attendees_recycler);
        assertEquals(3, attendees.getAdapter().getItemCount()); // "Select All", Priya, Sam: not the signed-in user
        assertTrue(!view(R.id.btn_share).isShown());
        // Tapping the same attendee twice selects and then deselects them; the Share button is
        // shown only while at least one person is selected.
        attendees.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppDriver.run(200);
        assertTrue(view(R.id.btn_share).isShown());
        attendees.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppDriver.run(200);
        assertTrue(!view(R.id.btn_share).isShown());
        attendees.findViewHolderForAdapterPosition(0).itemView.performClick(); // Select All
        AppDriver.run(200);
        // Select All marks every attendee, and its row shows the select_all_button.
        assertTrue(attendees.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.select_all_button).isShown());
        AppDriver.screenshot(activity, "briefcase-share.png");

        click(R.id.btn_share);
        // A successful share shows a BottomSheetDialog and then returns to the list.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.google.android.material.bottomsheet.BottomSheetDialog
                && ShadowDialog.getLatestDialog().isShowing());
        waitForFragment("BriefcaseFragment");
        for (String person : new String[]{"u-priya", "u-sam"}) {
            List<JsonObject> items = server.briefcaseItems(person, BRIEFING);
            // The test takes the last item in each recipient's list as the share just made, which
            // holds while new items are appended after the seeded ones.
            JsonObject shared = items.get(items.size() - 1);
            assertEquals("m-video", shared.get("mediaId").getAsString());
            assertEquals("u-alex", shared.get("sharedByUserId").getAsString());
            assertEquals("Watch from minute three", shared.get("notes").getAsString());
        }
    }

    @Test
    public void emailTemplateRefusesBadAddressesAndSendsTheLink() throws Exception {
        openShare(VIDEO, null);
        click(R.id.tv_share_content_via_mail);
        waitForFragment("EmailTemplateFragment");
        // The e-mail screen fills in a subject built from the content string, and a body that
        // carries the media link.
        assertTrue(texts().contains(activity.getString(R.string.email_subject, activity.getString(R.string.vmware_discovery_center_content))));
        String body = ((EditText) view(R.id.et_email_content)).getText().toString();
        assertTrue(body, body.contains("/media/platform-overview.mp4"));
        AppDriver.screenshot(activity, "briefcase-email.png");

        click(R.id.email_send);
        // An empty To field is refused with a toast before any request is made.
        assertEquals(activity.getString(R.string.please_enter_email_address), ShadowToast.getTextOfLatestToast());
        // One malformed address among two refuses the whole list, so the server records no e-mail.
        typeText(R.id.email_to_edit_box, "pat@partner.example, pat.partner.example");
        click(R.id.email_send);
        assertEquals(activity.getString(R.string.please_enter_a_valid_email_address), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.sentEmails().size());

        typeText(R.id.email_to_edit_box, "pat@partner.example, lee@partner.example");
        click(R.id.email_send);
        waitFor(() -> server.sentEmails().size() == 1);
        JsonObject mail = server.sentEmails().get(0);
        // The field is split at the comma, trimmed, and the addresses are kept in the order typed.
        assertEquals("[\"pat@partner.example\",\"lee@partner.example\"]", mail.get("to").toString());
        assertEquals(activity.getString(R.string.vmware_discovery_center_content), mail.get("subject").getAsString());
        assertTrue(mail.get("body").getAsString().contains("/media/platform-overview.mp4"));
        waitForFragment("BriefcaseFragment");
    }

    @Test
    public void itemSharedWithMeShowsWithItsNote() throws Exception {
        // Another attendee's passcode gives that attendee's own token; the share tags the
        // signed-in user by e-mail address and carries a note.
        String priya = token("135790"); // another attendee shares a PDF with Alex
        api(priya, "downstream/user/share/media", "{\"briefingId\":\"" + BRIEFING + "\",\"taggedUsers\":[\"alex.morgan@customer.example\"],"
                + "\"mediaContent\":[{\"mediaId\":\"m-pdf\",\"id\":\"x\",\"notes\":\"Page two has the checklist\"}]}");
        signIn();
        // The shared-item screen must show the sender's note and load the shared PDF.
        openSharedItem("m-pdf");
        waitFor(() -> texts().contains("Page two has the checklist"));
        waitFor(() -> pages((PDFView) view(R.id.pdf_viewer)) == 1);
        AppDriver.screenshot(activity, "briefcase-shared-item.png");
    }

    @Test
    public void expiredSessionOnTheListAsksThenLogsOut() throws Exception {
        signIn();
        // Swapping the stored token for one the server rejects makes the next briefcase request
        // come back as an expired session.
        SharedPrefsUtils.instance.setAccessToken("revoked-by-the-server");
        click(R.id.menu_briefcase);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(activity.getString(R.string.passcode_expired)));
        // The positive answer on the expired-session dialog leads to the login screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_popup_positive).performClick();
        loggedOut();
    }

    @Test
    public void expiredSessionOnASharedItemAsksThenLogsOut() throws Exception {
        signIn();
        SharedPrefsUtils.instance.setAccessToken("revoked-by-the-server");
        openSharedItem("m-video");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(activity.getString(R.string.passcode_expired)));
        // The negative answer leads to the login screen as well: neither button keeps the user
        // signed in.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_popup_negative).performClick();
        loggedOut();
    }

    @Test
    public void shareRefusedWithBadRequestLogsOut() throws Exception {
        openShare(VIDEO, null);
        server.removeAttendee(BRIEFING, "u-priya"); // the app still offers her: the server answers 400
        ((RecyclerView) view(R.id.share_attendees_recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        AppDriver.run(200);
        click(R.id.btn_share);
        loggedOut();
        // The refused share leaves that attendee only the item the seed gave her.
        assertTrue(server.briefcaseItems("u-priya", BRIEFING).size() == 1); // her seeded item only
    }

    @Test
    public void firstLoadWithoutTheServerStopsTheLoader() {
        signIn();
        server.stop();
        click(R.id.menu_briefcase);
        waitForFragment("BriefcaseFragment");
        // After a failed first load, the loader must be hidden and the error panel shown; the
        // loader must not spin on.
        waitFor(() -> !view(R.id.briefcase_pb_loader).isShown() && view(R.id.rl_briefcase_empty).isShown());
    }

    @Test
    public void emailRefusedByTheServerSaysSoAndStays() {
        openEmail();
        SharedPrefsUtils.instance.setAccessToken("revoked-by-the-server"); // the server answers 401
        typeText(R.id.email_to_edit_box, "pat@partner.example");
        click(R.id.email_send);
        waitFor(() -> activity.getString(R.string.email_send_failed).equals(ShadowToast.getTextOfLatestToast()));
        // A refused send keeps the e-mail screen open, so the addresses are not lost, and the
        // server records nothing.
        assertEquals("EmailTemplateFragment", activity.getActiveFragment());
        assertEquals(0, server.sentEmails().size());
    }

    @Test
    public void rotatingOnTheEmailScreenKeepsTheAppRunning() {
        openEmail();
        controller.recreate(); // as a rotation does: the e-mail screen is made anew from its class
        activity = controller.get();
        AppDriver.run(500);
        // After the activity is recreated, some fragment must be active; the 500 ms run lets any
        // crash during restore surface first.
        assertTrue(activity.getActiveFragment() != null);
    }

    @Test
    public void viewerAndPreviewComeBackAfterTheSystemEndedTheApp() throws Exception {
        openBriefcase(2);
        openCard(IMAGE);
        // Run once with the image viewer open and once on the preview screen; the test has no
        // checks of its own beyond both restores, and the steps between them, completing without
        // an exception.
        restoreAfterProcessDeath();
        click(R.id.menu_briefcase);
        waitForFragment("BriefcaseFragment");
        card(IMAGE).findViewById(R.id.iv_briefcase_share).performClick();
        waitForFragment("PreviewShareItemFragment");
        restoreAfterProcessDeath();
    }

    @Test
    public void sharedPageAsksForEachHostsCertificateAndWaitsForAnAnswer() throws Exception {
        clip(token(PASSCODE), "4712");
        signIn();
        openSharedItem("m-web");
        waitFor(() -> shadowOf((WebView) view(R.id.wv_briefcase)).getWebViewClient() != null);
        WebView page = (WebView) view(R.id.wv_briefcase);
        // Each CertAnswer records what the page's handler was told; it stays null until the user
        // answers.
        CertAnswer first = new CertAnswer(), redirected = new CertAnswer();
        // Calling the page's WebViewClient directly stands in for a certificate error from that
        // host.
        shadowOf(page).getWebViewClient().onReceivedSslError(page, first, badCert("https://stories.example/"));
        AppDriver.run(200);
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        asked.onBackPressed(); // the back key neither answers nor drops the question
        assertTrue(asked.isShowing());
        asked.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppDriver.run(200);
        // Tapping the positive button must pass "proceed" to the handler that was waiting.
        assertEquals("proceed", first.said);
        shadowOf(page).getWebViewClient().onReceivedSslError(page, redirected, badCert("https://cdn.example/story"));
        AppDriver.run(200);
        assertEquals(null, redirected.said); // another host is asked in its own right
        assertTrue(ShadowDialog.getLatestDialog() != asked && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sharedImageWithOnlyAThumbnailOpens() throws Exception {
        // Removing the image's url property leaves the shared item without a full-size link; the
        // shared view must still open, show its no-notes text and still be the active fragment 500
        // ms later.
        startBackend(seedWith(seed -> media(seed, "m-image").remove("url")));
        signIn();
        openSharedItem("m-image");
        waitFor(() -> texts().contains(activity.getString(R.string.no_notes_added)));
        AppDriver.run(500);
        assertEquals("ViewSharedItemFragment", activity.getActiveFragment());
    }

    @Test
    public void mediaArrivingAfterTheUserLeftAreDropped() throws Exception {
        // A loopback ServerSocket on a free port, with a backlog of 10, never answers by itself;
        // the PDF and image URLs point at it, so their downloads wait until answer() accepts them.
        try (ServerSocket slow = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            String host = "http://127.0.0.1:" + slow.getLocalPort();
            startBackend(seedWith(seed -> {
                media(seed, "m-pdf").addProperty("url", host + "/whitepaper.pdf");
                media(seed, "m-image").addProperty("url", host + "/architecture.png");
            }));
            clip(token(PASSCODE), "4711");
            // 3 is the two seeded items plus the one clip.
            openBriefcase(3);
            // Each round leaves the viewer and then the preview before their downloads finish,
            // then lets the download succeed on the first round and fail on the second; a late
            // result that disturbed the app would break the next step's wait.
            for (boolean arrives : new boolean[]{true, false}) {
                openCard(PDF);
                closeViewer();
                answer(slow, arrives);
                card(PDF).findViewById(R.id.iv_briefcase_share).performClick();
                waitForFragment("PreviewShareItemFragment");
                click(R.id.iv_toolbar_back);
                waitForFragment("BriefcaseFragment");
                answer(slow, arrives);
            }
            openSharedItem("m-pdf");
            // The seeded note for this item; the screen is left before the PDF arrives.
            waitFor(() -> texts().contains("Handout"));
            click(R.id.iv_toolbar_back);
            answer(slow, true);
            openSharedItem("m-image");
            waitFor(() -> texts().contains(activity.getString(R.string.no_notes_added)));
            click(R.id.iv_toolbar_back);
            answer(slow, false);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** forceLogout opens the login screen without a back-stack entry. */
    private void loggedOut() {
        // Waits until the login fragment is resumed and its passcode field exists.
        waitFor(() -> fragment("LoginFragment") != null && fragment("LoginFragment").isResumed() && view(R.id.et_passcode) != null);
    }

    private void startBackend(Path seed) throws Exception {
        // Stops the previous server first so that only one serves; port 0 lets the new one take
        // any free port, and start returns that port.
        if (server != null) server.stop();
        server = new BackendServer(seed);
        int port = server.start(0);
        // Both the app and http() read these properties, so they must be set before signIn for the
        // app to reach the new server.
        System.setProperty("app.baseUrl", "http://127.0.0.1:" + port + "/api");
        System.setProperty("app.nfcGatewayUrl", "http://127.0.0.1:" + port + "/");
    }

    private void openBriefcase(int items) {
        signIn();
        click(R.id.menu_briefcase);
        waitForFragment("BriefcaseFragment");
        // The adapter can be null, or hold no rows, until the first load ends; the wait passes
        // only at the exact count expected.
        waitFor(() -> {
            RecyclerView rv = (RecyclerView) view(R.id.rv_briefcase);
            return rv.getAdapter() != null && rv.getAdapter().getItemCount() == items;
        });
    }

    /** From the list: preview the item, optionally with a note, tick it and go on to the share screen. */
    private void openShare(String title, String note) {
        // Expects the two seeded items, so it cannot follow a clip in the same test.
        openBriefcase(2);
        card(title).findViewById(R.id.iv_briefcase_share).performClick();
        waitForFragment("PreviewShareItemFragment");
        if (note != null) writeNote(note);
        click(R.id.iv_tick_share);
        click(R.id.btn_share);
        waitForFragment("ShareBriefcaseFragment");
    }

    private void writeNote(String note) {
        // The note sheet is the latest dialog; "add note" opens the text field, "done" saves it,
        // and 200 ms lets the sheet close.
        click(R.id.tv_edit_note);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.tv_share_add_note).performClick();
        ((EditText) sheet.findViewById(R.id.et_share_note)).setText(note);
        sheet.findViewById(R.id.tv_share_done).performClick();
        AppDriver.run(200);
    }

    private void openEmail() {
        openShare(VIDEO, null);
        click(R.id.tv_share_content_via_mail);
        waitForFragment("EmailTemplateFragment");
    }

    /** The seed with a change, in a file of its own. */
    private static Path seedWith(java.util.function.Consumer<JsonObject> change) throws Exception {
        // Reads the seed relative to the working directory, applies the change, and writes the
        // result to a temp file that is deleted when the JVM exits.
        Gson gson = new Gson();
        JsonObject seed = gson.fromJson(Files.readString(Paths.get("stubs", "backend", "seed.json")), JsonObject.class);
        change.accept(seed);
        Path file = Files.createTempFile("seed", ".json");
        file.toFile().deleteOnExit();
        Files.writeString(file, gson.toJson(seed));
        return file;
    }

    private static JsonObject media(JsonObject seed, String id) {
        // Returns the object inside the parsed seed itself, so changes made to it go into the file
        // seedWith writes; an unknown id fails the test with that id.
        for (com.google.gson.JsonElement m : seed.getAsJsonArray("media")) {
            if (id.equals(m.getAsJsonObject().get("id").getAsString())) return m.getAsJsonObject();
        }
        throw new AssertionError(id);
    }

    /** The slow host answers the request(s) waiting on it, with a file or by hanging up; then the app runs on. */
    private static void answer(ServerSocket host, boolean withFile) throws Exception {
        // The first connection may take up to 3 s to come; after each one, the wait drops to 500
        // ms, so a loop that ends only on a timeout stops soon after the last retry.
        host.setSoTimeout(3000);
        int served = 0;
        try {
            while (true) {
                try (Socket s = host.accept()) {
                    served++;
                    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
                    // Reads header lines up to the blank line that ends the request head, then
                    // ignores the request body.
                    while (!in.readLine().isEmpty()) { } // the request's head
                    // With a file: a bare HTTP/1.0 200 with a PDF header as its body; without one,
                    // the socket simply closes with no response.
                    if (withFile) s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
                }
                host.setSoTimeout(500); // a retry, if any
            }
        } catch (SocketTimeoutException done) {
            // At least one request must have reached the slow host, then the app gets 500 ms to
            // handle the outcome; for example, two requests end after about 3 s + 500 ms at most.
            assertTrue("the app asked the slow host", served > 0);
            AppDriver.run(500);
        }
    }

    /** As MainActivity opens it on "view now" for a "shareItems" push. */
    private void openSharedItem(String mediaId) {
        // The briefing id goes under the tag_item key and the media id under tag_media_id, just as
        // the fragment reads them.
        ViewSharedItemFragment fragment = new ViewSharedItemFragment();
        Bundle args = new Bundle();
        args.putString(activity.getString(R.string.tag_item), BRIEFING);
        args.putString(activity.getString(R.string.tag_media_id), mediaId);
        fragment.setArguments(args);
        activity.openFragment(fragment, true);
        waitForFragment("ViewSharedItemFragment");
    }

    private void openCard(String title) {
        card(title).performClick();
        waitForFragment("ViewBriefcaseFragment");
    }

    private void closeViewer() {
        // In the viewer, the toolbar control at iv_toolbar_notification returns to the list.
        click(R.id.iv_toolbar_notification);
        waitForFragment("BriefcaseFragment");
    }

    /** The card showing that title, scrolled into view (waits while the list is being laid out). */
    private View card(String title) {
        // A one-slot array lets the waitFor lambda hand the matching view back out.
        View[] found = new View[1];
        waitFor(() -> {
            RecyclerView rv = (RecyclerView) view(R.id.rv_briefcase);
            // Checks each position in turn, scrolling as it goes; the wait repeats until a
            // laid-out card with this exact title is found.
            for (int p = 0; p < rv.getAdapter().getItemCount(); p++) {
                View card = cardAt(rv, p);
                if (card != null && title.equals(((TextView) card.findViewById(R.id.tv_briefcase_card_title)).getText().toString())) {
                    found[0] = card;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The titles as the cards show them, top to bottom; none while the list is being laid out. */
    private List<String> titles() {
        RecyclerView rv = (RecyclerView) view(R.id.rv_briefcase);
        List<String> out = new ArrayList<>();
        // Empty while the list is hidden or has no adapter yet.
        if (rv == null || !rv.isShown() || rv.getAdapter() == null) return out;
        for (int p = 0; p < rv.getAdapter().getItemCount(); p++) {
            View card = cardAt(rv, p);
            // Any card not yet bound makes the whole result empty, so a partial list can never
            // equal the expected titles.
            if (card == null) return new ArrayList<>();
            out.add(((TextView) card.findViewById(R.id.tv_briefcase_card_title)).getText().toString());
        }
        return out;
    }

    private static View cardAt(RecyclerView rv, int position) {
        // Scrolls first and runs the looper for 100 ms so the holder can be bound; a position
        // still off screen gives null.
        rv.scrollToPosition(position);
        AppDriver.run(100);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static int pages(PDFView pdf) {
        try {
            // Reads PDFView's private pageCount by reflection; if the field is missing, the test
            // fails with an AssertionError.
            java.lang.reflect.Field f = PDFView.class.getDeclaredField("pageCount");
            f.setAccessible(true);
            return f.getInt(pdf);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // Another client of the stand-in (the same person on another device, or another attendee).

    private static String token(String passcode) throws Exception {
        // A passcode grant sent form-encoded; the returned access_token is sent as a Bearer token
        // by clip and api.
        JsonObject o = http("POST", "/auth-server/oauth/token", null, "grant_type=passcode&passcode=" + passcode,
                "application/x-www-form-urlencoded");
        return o.get("access_token").getAsString();
    }

    private static void clip(String token, String lockCode) throws Exception {
        // The response body is not used; http has already required status 200.
        http("GET", "/vdc-server/api/v1/vdc/downstream/user/nfc/clip?lockCode=" + lockCode + "&briefingId=" + BRIEFING, token, null, null);
    }

    private static JsonObject api(String token, String route, String json) throws Exception {
        // Every JSON route sits under the same vdc prefix on the backend.
        return http("POST", "/vdc-server/api/v1/vdc/" + route, token, json, "application/json");
    }

    private static JsonObject http(String method, String path, String token, String body, String type) throws Exception {
        // The base URL comes from the "app.baseUrl" property, so these calls reach whichever
        // server startBackend started last.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("app.baseUrl") + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status other than 200 fails the test, with the path as the message.
        assertEquals(path, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            // The body must be a JSON object; an empty body parses to null, which only clip, which
            // ignores the result, can accept.
            return new Gson().fromJson(bytes.toString(StandardCharsets.UTF_8), JsonObject.class);
        }
    }
}
