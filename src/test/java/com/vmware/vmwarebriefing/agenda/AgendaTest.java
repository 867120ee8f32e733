/*
 * Drives the Agenda tab of a signed-in app: the briefing header and its two tabs, the lineup with
 * status colours and date strip, session details, presenter pages, feedback from a lineup row, the
 * attendees tab, restoring after process death, and a periodic refresh. Most tests start with
 * openAgenda(), which signs in through the overridden signIn(), opens the tab and waits for lineup
 * rows. Expected dates come from day(), an offset from today in a US-locale pattern, so they
 * follow the day the tests run. The next-session check also depends on whether the clock is before
 * noon.
 */
package com.vmware.vmwarebriefing.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.vmware.vmwarebriefing.AppDriver;
import com.vmware.vmwarebriefing.AppTest;
import com.vmware.vmwarebriefing.R;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Agenda jobs (issue 11): header and tabs, lineup, session details, presenters, feedback from the lineup, attendees, refresh. */
public class AgendaTest extends AppTest {

    /** The harness's sign-in, then the dashboard's briefings loaded. */
    @Override
    protected void signIn() {
        super.signIn();
        // The dashboard has loaded the briefings
        waitFor(() -> activity.getBriefingObject() != null);
        AppDriver.run(500);
    }

    /** Signed in, the Agenda bottom tab opened: the lineup of the live briefing. */
    private void openAgenda() {
        signIn();
        click(R.id.menu_agenda);
        waitForFragment("AgendaFragment");
        // The tab counts as open once the lineup has at least one row. The extra 1.5 s lets the
        // list reach the position it opens at, which the lineup test checks.
        waitFor(() -> lineup() != null && lineup().getChildCount() > 0);
        AppDriver.run(1500);
    }

    private RecyclerView lineup() {
        return (RecyclerView) view(R.id.lineup_recycler);
    }

    /**
     * Adds offset days to now and formats the result in Locale.US, so month names match the
     * English texts. For example, day(-1, "dd MMM") is yesterday as a two-digit day and a short
     * month.
     */
    private static String day(int offset, String pattern) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
    }

    @Test
    public void agendaShowsTheBriefingHeaderAndTabs() throws Exception {
        openAgenda();
        AppDriver.screenshot(activity, "agenda.png");
        List<String> t = texts();
        assertTrue(t.toString(), t.contains("Northwind Traders cloud strategy"));
        // The header date is expected to be one day before today, with an 08:00 AM start.
        assertTrue(t.toString(), t.contains(day(-1, "dd MMM yyyy")));
        assertTrue(t.toString(), t.contains("08:00 AM"));
        assertTrue(t.toString(), t.contains("Harbour Briefing Center, Room Atlas"));
        TabLayout tabs = (TabLayout) view(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Lineup", tabs.getTabAt(0).getText().toString());
        assertEquals("Attendees", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void lineupShowsStatusesOpensAtTheNextSessionAndDateStripScrolls() throws Exception {
        openAgenda();
        AppDriver.screenshot(activity, "lineup.png");
        // Today's lab (index 3) is running or next until it ends at 12:00; then the wrap-up of tomorrow (index 4)
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        noon.set(Calendar.SECOND, 0);
        // Before 12:00 today the expected next row is index 3; from noon on it is index 4. The
        // lineup must have moved past row 0 and show that row.
        int next = System.currentTimeMillis() < noon.getTimeInMillis() ? 3 : 4;
        LinearLayoutManager lm = (LinearLayoutManager) lineup().getLayoutManager();
        assertTrue("opened at " + lm.findFirstVisibleItemPosition() + ".." + lm.findLastVisibleItemPosition(),
                lm.findFirstVisibleItemPosition() > 0 && lm.findLastVisibleItemPosition() >= next);

        // Sessions already held draw their title in color_648bb1 and later ones in color_262021.
        // The first and last sessions are checked, one of each kind.
        int done = getColor(R.color.color_648bb1);
        int upcoming = getColor(R.color.color_262021);
        assertEquals(done, ((TextView) row(lineup(), "Welcome and introductions").findViewById(R.id.tv_lineup_title)).getCurrentTextColor());
        assertEquals(upcoming, ((TextView) row(lineup(), "Wrap-up and next steps").findViewById(R.id.tv_lineup_title)).getCurrentTextColor());

        // The first chip of the date strip scrolls the lineup back to the first day
        RecyclerView dates = (RecyclerView) view(R.id.date_recycler);
        // The strip is scrolled to its start first, so yesterday's chip is laid out and row() can
        // find it.
        dates.scrollToPosition(0);
        AppDriver.run(300);
        tap(row(dates, day(-1, "dd MMM")).findViewById(R.id.tv_agenda_dates));
        AppDriver.run(1500);
        // Tapping the first day's chip must bring the lineup back to position 0.
        assertEquals(0, lm.findFirstVisibleItemPosition());
    }

    private int getColor(int id) {
        return activity.getResources().getColor(id, null);
    }

    @Test
    public void sessionDetailsShowRoomTimePresentersDescriptionAndFeedbackLink() throws Exception {
        openAgenda();
        tap(row(lineup(), "Security deep dive").findViewById(R.id.item_agenda_lineup));
        waitForFragment("AgendaDetailsFragment");
        AppDriver.run(500);
        AppDriver.screenshot(activity, "session-details.png");
        List<String> t = texts();
        assertTrue(t.toString(), t.contains("Orion"));
        assertTrue(t.toString(), t.contains("01:00 PM"));
        // With three presenters, the first name is shown followed by "and 2 others".
        assertTrue(t.toString(), t.contains("Taylor Reed and 2 others"));
        assertTrue(view(R.id.tv_agenda_details_feedback).isShown());
        TextView description = (TextView) view(R.id.tv_agenda_details_description);
        // The description starts collapsed at four lines. Show more lifts the limit and becomes
        // Show less, and a second click brings back four lines.
        assertEquals(4, description.getMaxLines());
        assertEquals("Show more", ((TextView) view(R.id.tv_show_more)).getText().toString());
        click(R.id.tv_show_more);
        assertEquals("Show less", ((TextView) view(R.id.tv_show_more)).getText().toString());
        assertTrue(description.getMaxLines() > 4);
        click(R.id.tv_show_more);
        assertEquals(4, description.getMaxLines());
    }

    @Test
    public void presenterNamesOpenPersonDetails() throws Exception {
        openAgenda();
        View row = row(lineup(), "Platform overview");
        // A presenter name inside a lineup row opens the person's details. After going back, the
        // same page is reached from the first presenter in a session's details.
        tap(row.findViewById(R.id.tv_lineup_attendee));
        waitForFragment("UserDetailsFragment");
        AppDriver.run(500);
        assertTrue(texts().toString(), texts().contains("Jordan Kim"));
        activity.onBackPressed();
        AppDriver.run(500);
        waitForFragment("AgendaFragment");
        waitFor(() -> lineup() != null && lineup().getChildCount() > 0);
        tap(row(lineup(), "Security deep dive").findViewById(R.id.item_agenda_lineup));
        waitForFragment("AgendaDetailsFragment");
        click(R.id.tv_agenda_attendee_1);
        waitForFragment("UserDetailsFragment");
        AppDriver.run(500);
        AppDriver.screenshot(activity, "person-details.png");
        assertTrue(texts().toString(), texts().contains("Taylor Reed"));
    }

    @Test
    public void feedbackIconOfAStartedSessionOpensFeedbackAndTheLineupMarksItGiven() throws Exception {
        openAgenda();
        View icon = row(lineup(), "Platform overview").findViewById(R.id.tv_lineup_feedback);
        // A started session offers feedback. Its icon has a click listener before feedback is
        // given and none once feedback is saved.
        assertTrue(icon.hasOnClickListeners());
        tap(icon);
        waitForFragment("FeedbackDetailsFragment");
        waitFor(() -> texts().contains("Platform overview") && view(R.id.tv_feedback_submit).isShown());
        AppDriver.run(500);
        AppDriver.screenshot(activity, "feedback-from-lineup.png");
        RecyclerView questions = (RecyclerView) view(R.id.rv_user_feedback);
        android.widget.RatingBar stars = row(questions, "How useful was this session?").findViewById(R.id.rb_rating);
        // Four stars on the single question is enough to submit. The server must then hold
        // feedback for this user, briefing and session, and the app must return to the agenda.
        stars.setRating(4);
        click(R.id.tv_feedback_submit);
        waitForFragment("AgendaFragment");
        assertTrue(server.savedFeedback("u-alex", "b-live", "a-platform") != null);
        waitFor(() -> lineup() != null && lineup().getChildCount() > 0);
        assertFalse(row(lineup(), "Platform overview").findViewById(R.id.tv_lineup_feedback).hasOnClickListeners());
    }

    @Test
    public void sessionDetailsOnTopWhenTheProcessIsRestored() throws Exception {
        openAgenda();
        tap(row(lineup(), "Security deep dive").findViewById(R.id.item_agenda_lineup));
        waitForFragment("AgendaDetailsFragment");
        restoreAfterProcessDeath();
    }

    @Test
    public void attendeesTabListsTheExternalAttendeesWithInitials() throws Exception {
        openAgenda();
        ((TabLayout) view(R.id.tab_layout)).getTabAt(1).select();
        AppDriver.run(1000);
        RecyclerView attendees = (RecyclerView) view(R.id.attendee_recycler);
        AppDriver.screenshot(activity, "attendees.png");
        List<String> t = AppDriver.texts(attendees);
        assertTrue(t.toString(), t.contains("Alex Morgan") && t.contains("AM"));
        assertTrue(t.toString(), t.contains("Priya Shah") && t.contains("PS"));
    }

    @Test
    public void periodicRefreshScrollsTheLineupWhenTheAgendaIsOnTop() throws Exception {
        signIn();
        // A later start of the app, signed in: its agenda timer first runs 10 s after the start
        controller.pause().stop().destroy();
        // Clearing controller drops the destroyed activity before launch(null) builds the next
        // one.
        controller = null;
        launch(null);
        waitForFragment("DashboardFragment");
        click(R.id.menu_agenda);
        waitForFragment("AgendaFragment");
        waitFor(() -> lineup() != null && lineup().getChildCount() > 0);
        AppDriver.run(1500);
        lineup().scrollToPosition(0);
        AppDriver.run(300);
        LinearLayoutManager lm = (LinearLayoutManager) lineup().getLayoutManager();
        assertEquals(0, lm.findFirstVisibleItemPosition());
        // The lineup is first put at row 0. Up to 15 s is then allowed, more than the timer's 10 s
        // first run, for the refresh to scroll it forward.
        assertTrue(AppDriver.waitFor(() -> lm.findFirstVisibleItemPosition() > 0, 15000));
    }
}
