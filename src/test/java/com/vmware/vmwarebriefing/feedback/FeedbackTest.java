/*
 * Robolectric tests for the feedback tabs: sign in, open the feedback list from the bottom menu,
 * open a session's question sheet, answer and submit, then check the list, the toolbar title, the
 * badge and the answers the test server saved. The overridden signIn also waits for the
 * dashboard's briefing, so each test starts with the current briefing known. Some tests edit the
 * server's private seed by reflection before signing in, to turn feedback off or to add sessions
 * and questions, so those edits shape what the app then loads. Rows are found by their text with
 * row() and tapped with tap(), and scrollAwayAndBack forces rows out of view and back so they are
 * bound again.
 */
package com.vmware.vmwarebriefing.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.vmwarebriefing.AppDriver;
import com.vmware.vmwarebriefing.AppTest;
import com.vmware.vmwarebriefing.R;
import com.vmware.vmwarebriefing.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Feedback jobs (issue 13): pending list and badge, anonymous switch, answer and submit, from a session or a push, history, expiry. */
public class FeedbackTest extends AppTest {


    /** The harness's sign-in, then the dashboard's briefings loaded. */
    @Override
    protected void signIn() {
        // The harness sign-in comes first; the briefing object being set shows the dashboard's
        // agenda call has returned.
        super.signIn();
        waitFor(() -> activity.getBriefingObject() != null);
        // Half a second more lets the dashboard's remaining main-thread work settle before the
        // test taps elsewhere.
        AppDriver.run(500);
    }

    private RecyclerView list(int id) {
        // This is null when the current screen has no view with that id, as view() returns.
        return (RecyclerView) view(id);
    }

    /** Signed in, the Feedback bottom tab opened and its list loaded. */
    private void openFeedback() {
        signIn();
        click(R.id.menu_feedback);
        waitForFragment("FeedbackListingFragment");
        // Waiting for a known topic's text means the list call has returned and its rows are
        // bound.
        waitFor(() -> texts().contains("Platform overview"));
    }

    private void openDetails(String topic) {
        // The tap goes to the card view inside the row, which carries the click handler.
        tap(row(list(R.id.rv_feedback), topic).findViewById(R.id.cv_feedback_card));
        waitForFragment("FeedbackDetailsFragment");
        // Both the topic and the submit button must be visible, so the questions have loaded
        // before the test answers them.
        waitFor(() -> texts().contains(topic) && view(R.id.tv_feedback_submit).isShown());
    }

    private String title() {
        return ((TextView) view(R.id.tv_toolbar_title)).getText().toString();
    }

    @Test
    public void pendingListShowsItemsByStartWithDayHeaderAndBadge() throws Exception {
        openFeedback();
        AppDriver.screenshot(activity, "feedback-pending.png");
        List<String> t = AppDriver.texts(list(R.id.rv_feedback));
        // Items are ordered by start time, so the earlier session must be listed before the later
        // one.
        assertTrue(t.toString(), t.indexOf("Platform overview") < t.indexOf("Security deep dive"));
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, -1);
        // The day header uses the pattern dd MMMM, EEEE in US English, and the seeded sessions
        // fall on the day before, so that day formatted the same way must be among the texts.
        assertTrue(t.toString(), t.contains(new java.text.SimpleDateFormat("dd MMMM, EEEE", java.util.Locale.US).format(c.getTime())));
        int pending = list(R.id.rv_feedback).getAdapter().getItemCount() - 1; // the anonymous switch row comes first
        // The badge shows the pending count as text, so it must equal the adapter count less the
        // switch row.
        assertEquals(String.valueOf(pending), ((TextView) view(R.id.notifications_text)).getText().toString());
    }

    @Test
    public void feedbackOffShowsNotAvailable() throws Exception {
        // A center without feedback
        java.lang.reflect.Field seed = server.getClass().getDeclaredField("seed");
        seed.setAccessible(true);
        ((JsonObject) seed.get(server)).getAsJsonObject("center").addProperty("feedbackEnabled", false);
        signIn();
        click(R.id.menu_feedback);
        waitForFragment("FeedbackListingFragment");
        assertTrue(texts().toString(), texts().contains(activity.getString(R.string.feedback_not_available)));
    }

    @Test
    public void anonymousSwitchIsStoredPerBriefingAndRestylesTheScreens() throws Exception {
        openFeedback();
        // The toolbar title doubles as the mode sign: FEEDBACK normally, Anonymous Feedback with
        // the switch on.
        assertEquals("FEEDBACK", title());
        tap(view(R.id.s_feedback));
        assertEquals("Anonymous Feedback", title());
        openDetails("Platform overview");
        // The details screen takes the same title as the list it was opened from.
        assertEquals("Anonymous Feedback", title());
        AppDriver.screenshot(activity, "feedback-anonymous.png");
        activity.onBackPressed();
        waitForFragment("FeedbackListingFragment");
        // Stored: the list opened again keeps the choice
        click(R.id.menu_home);
        waitForFragment("DashboardFragment");
        click(R.id.menu_feedback);
        waitForFragment("FeedbackListingFragment");
        waitFor(() -> texts().contains("Platform overview"));
        // Going home and back builds the list again, so the title can only come from the stored
        // choice.
        assertEquals("Anonymous Feedback", title());
        tap(view(R.id.s_feedback));
        assertEquals("FEEDBACK", title());
    }

    @Test
    public void answerAndSubmitRecordsTheAnswersAndShowsTheNextItem() throws Exception {
        openFeedback();
        openDetails("Platform overview");
        click(R.id.tv_feedback_submit);
        // Submitting with no answer is refused with a toast before anything is sent.
        assertEquals(activity.getString(R.string.please_give_some_feedback), ShadowToast.getTextOfLatestToast());

        RecyclerView questions = list(R.id.rv_user_feedback);
        RatingBar eleven = row(questions, "How likely are you to recommend this presenter?").findViewById(R.id.rb_rating);
        // The recommend question uses an 11-star bar; the saved answers below must hold q-2 with
        // ratings 5, one less than the 6 stars set here.
        assertEquals(11, eleven.getNumStars());
        eleven.setRating(6);
        ((EditText) row(questions, "What should we change?").findViewById(R.id.et_comments)).setText("More demos");
        AppDriver.screenshot(activity, "feedback-answer.png");
        click(R.id.tv_feedback_submit);
        // A successful submit shows a confirmation dialog; it is never dismissed here, so it
        // closes on its own before the next pending item appears.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AppDriver.screenshot(activity, "feedback-submitted.png");
        // After the dialog, the next pending item is shown
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && texts().contains("Security deep dive"));

        // Saved feedback is looked up by user, briefing and agenda item ids.
        JsonObject saved = server.savedFeedback("u-alex", "b-live", "a-platform");
        assertTrue(saved != null);
        String answers = saved.getAsJsonArray("feedbackQuestion").toString();
        assertTrue(answers, answers.contains("\"id\":\"q-2\"") && answers.contains("\"ratings\":5"));
        assertTrue(answers, answers.contains("\"commentResponse\":\"More demos\""));

        activity.onBackPressed();
        waitForFragment("FeedbackListingFragment");
        waitFor(() -> texts().contains("Security deep dive"));
        // Back on the list, the item just answered has left the pending list while the next one
        // stays.
        assertTrue(!texts().contains("Platform overview"));
    }

    @Test
    public void feedbackForASessionFromLineupDetailsAndPush() throws Exception {
        signIn();
        click(R.id.menu_agenda);
        waitForFragment("AgendaFragment");
        // Rows are awaited by child count, since they bind only after the agenda call has
        // returned.
        waitFor(() -> list(R.id.lineup_recycler) != null && list(R.id.lineup_recycler).getChildCount() > 0);
        // The feedback icon on a lineup row opens the question sheet directly, while the row body
        // below opens agenda details, which offer their own feedback link.
        tap(row(list(R.id.lineup_recycler), "Security deep dive").findViewById(R.id.tv_lineup_feedback));
        waitForFragment("FeedbackDetailsFragment");
        waitFor(() -> texts().contains("Security deep dive") && texts().contains("Taylor Reed"));
        activity.onBackPressed();
        waitForFragment("AgendaFragment");
        waitFor(() -> list(R.id.lineup_recycler) != null && list(R.id.lineup_recycler).getChildCount() > 0);
        tap(row(list(R.id.lineup_recycler), "Platform overview").findViewById(R.id.item_agenda_lineup));
        waitForFragment("AgendaDetailsFragment");
        click(R.id.tv_agenda_details_feedback);
        waitForFragment("FeedbackDetailsFragment");
        waitFor(() -> texts().contains("Platform overview") && texts().contains("Jordan Kim"));

        // A "briefingFeedback" push tapped: the app starts with the briefing and the attendee's e-mail
        controller.pause().stop().destroy();
        Intent push = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
        push.putExtra("type", "briefingFeedback");
        // data is a JSON string naming the briefing and the attendee's e-mail, from which the app
        // opens the details of a pending item.
        push.putExtra("data", "{\"briefingId\":\"b-live\",\"attendeeEmail\":\"alex.morgan@customer.example\"}");
        launch(push);
        waitForFragment("FeedbackDetailsFragment");
        waitFor(() -> texts().contains("Platform overview") && view(R.id.tv_feedback_submit).isShown());
        AppDriver.screenshot(activity, "feedback-push.png");
    }

    @Test
    public void rowsBoundAgainKeepTheAnonymousChoiceAndTheRating() throws Exception {
        // Six more ended sessions and six more questions, so both lists scroll
        java.lang.reflect.Field f = server.getClass().getDeclaredField("seed");
        f.setAccessible(true);
        JsonObject seed = (JsonObject) f.get(server);
        for (int i = 1; i <= 6; i++) {
            // Each extra session is dated the day before with showFeedback true, so it joins the
            // pending list; start times 15:01 to 15:06 keep them distinct.
            seed.getAsJsonArray("briefings").get(0).getAsJsonObject().getAsJsonArray("agenda").add(new JsonParser().parse(
                    "{'id':'a-x" + i + "','day':-1,'start':'15:0" + i + ":00','end':'15:30:00','title':'Extra " + i
                    + "','type':'session','room':'Atlas','topic':'More','presenters':['u-jordan'],'showFeedback':true}"));
            // COMMENT questions lengthen the questions list so it scrolls too.
            seed.getAsJsonArray("feedbackQuestions").add(new JsonParser().parse(
                    "{'id':'q-x" + i + "','question':'Anything else " + i + "?','type':'COMMENT','section':'general'}"));
        }
        openFeedback();
        tap(view(R.id.s_feedback));
        scrollAwayAndBack(list(R.id.rv_feedback));
        assertEquals("Anonymous Feedback", title());
        // After the switch row left the screen and was bound again, both the title and the switch
        // state must still show the anonymous choice.
        assertTrue(((Switch) view(R.id.s_feedback)).isChecked());

        openDetails("Platform overview");
        RecyclerView questions = list(R.id.rv_user_feedback);
        String eleven = "How likely are you to recommend this presenter?";
        ((RatingBar) row(questions, eleven).findViewById(R.id.rb_rating)).setRating(6);
        scrollAwayAndBack(questions);
        // A delta of 0 requires the rebound bar to show exactly the 6 stars set before scrolling.
        assertEquals(6f, ((RatingBar) row(questions, eleven).findViewById(R.id.rb_rating)).getRating(), 0f);
    }

    /** Scrolls a list to its end, halfway back and to its top, so the rows that left are bound again. */
    private void scrollAwayAndBack(RecyclerView list) {
        int last = list.getAdapter().getItemCount() - 1;
        // For n items the positions are n - 1, (n - 1) / 2 and 0; 12 items give 11, 5 and 0, and
        // run(300) after each lets layout bind the rows.
        for (int pos : new int[] {last, last / 2, 0}) {
            list.scrollToPosition(pos);
            AppDriver.run(300);
        }
    }

    @Test
    public void detailsScreenRestoredByTheSystemComesBack() throws Exception {
        openFeedback();
        openDetails("Platform overview");
        // The app comes back on the dashboard, with the restored screen made again under it
        restoreAfterProcessDeath();
        // Only the presence of the details fragment after the restore is checked, not which screen
        // is on top.
        assertTrue(fragment("FeedbackDetailsFragment") != null);
    }

    @Test
    public void historyIconOpensTheGivenItems() throws Exception {
        openFeedback();
        // The history icon stays hidden until some feedback has been given.
        assertTrue(!view(R.id.iv_toolbar_notification).isShown());
        openDetails("Platform overview");
        ((RatingBar) row(list(R.id.rv_user_feedback), "How useful was this session?").findViewById(R.id.rb_rating)).setRating(3);
        click(R.id.tv_feedback_submit);
        waitFor(() -> texts().contains("Security deep dive"));
        activity.onBackPressed();
        waitForFragment("FeedbackListingFragment");
        waitFor(() -> view(R.id.iv_toolbar_notification).isShown());
        click(R.id.iv_toolbar_notification);
        waitForFragment("FeedbackGivenListingFragment");
        AppDriver.run(500);
        AppDriver.screenshot(activity, "feedback-history.png");
        List<String> t = AppDriver.texts(list(R.id.rv_feedback_given));
        // History lists only answered items, so the still-pending session must be absent.
        assertTrue(t.toString(), t.contains("Platform overview") && !t.contains("Security deep dive"));
    }

    @Test
    public void expiredSessionShowsDialogThreeAndLogsOut() throws Exception {
        signIn();
        // The server forgets every session (as after the token's end)
        server.stop();
        // A fresh backend holds no sessions, so the stored token is unknown to it; the next
        // feedback call makes the app show the expired-passcode dialog.
        server = AppDriver.startBackend();
        click(R.id.menu_feedback);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.texts(d.getWindow().getDecorView()).contains(activity.getString(R.string.passcode_expired)));
        // Its positive button is what sends the user back to the login screen.
        d.findViewById(R.id.tv_popup_positive).performClick();
        waitFor(() -> fragment("LoginFragment") != null && fragment("LoginFragment").isResumed());
    }
}
