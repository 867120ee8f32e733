/*
 * Robolectric tests of the briefing team screen, a member's details screen and the
 * discovery-centre screen, each reached by signing in and tapping a tile on the home screen. They
 * find views by id, tap rows, and check the intents the activity starts, the permissions it
 * requests and the dialogs it shows. A change on the server side and an altered stored access
 * token drive the error and expired-session cases. The row lookups scan only the list children
 * laid out at that moment, so the rows sought must be on screen.
 */
package com.vmware.vmwarebriefing.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vmware.vmwarebriefing.AppDriver;
import com.vmware.vmwarebriefing.AppTest;
import com.vmware.vmwarebriefing.R;
import com.vmware.vmwarebriefing.activity.MainActivity;
import com.vmware.vmwarebriefing.common.utils.SharedPrefsUtils;


import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class TeamTest extends AppTest {


    @Test
    public void teamIsGroupedUnderHeadersAndAMemberOpensTheirDetails() throws Exception {
        openTeam();
        AppDriver.screenshot(activity, "team.png");
        String shown = texts().toString();
        // The shown texts are joined into one string and used as the failure message, so a missing
        // header reports what was on screen.
        assertTrue(shown, shown.contains("PRESENTERS") && shown.contains("ACCOUNTS") && shown.contains("Interpreter, Language Partners"));
        assertEquals("Sam Lee", ((TextView) view(R.id.tv_briefing_header_name)).getText().toString());
        teamRow("Jordan Kim").performClick();
        waitForFragment("UserDetailsFragment");
        assertEquals("Jordan Kim", header());
    }

    @Test
    public void personDetailsCarouselContactsAndBio() throws Exception {
        openTeam();
        click(R.id.ll_hostcontent);
        waitForFragment("UserDetailsFragment");
        AppDriver.run(500);
        AppDriver.screenshot(activity, "person-details.png");
        assertEquals("Sam Lee", header());
        RecyclerView carousel = (RecyclerView) view(R.id.rcyList);
        assertEquals(View.INVISIBLE, carousel.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ll_vf_user_details_bg).getVisibility());

        contactRow("sam.lee@briefing.example").performClick();
        // The mail row starts a chooser. Its EXTRA_INTENT is the send intent, which holds the
        // address as the first entry of the EXTRA_EMAIL array.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("sam.lee@briefing.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        contactRow(activity.getString(R.string.view_linkedin_profile)).performClick();
        assertEquals("https://www.linkedin.com/in/example-sam", shadowOf(activity).getNextStartedActivity().getDataString());

        // Calling needs permission: the phone row first requests CALL_PHONE, and the confirm
        // dialog appears only after the grant and the result callback.
        contactRow("+1 555 0201").performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        shadowOf(activity).grantPermissions(Manifest.permission.CALL_PHONE);
        // The result is delivered by hand. The 0 in the array is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        AppDriver.run(200);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("+1 555 0201", ((TextView) confirm.findViewById(R.id.tv_popup_title)).getText().toString());
        confirm.findViewById(R.id.tv_popup_positive).performClick();
        AppDriver.run(200);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number goes into the tel URI as shown, spaces included.
        assertEquals("tel:+1 555 0201", call.getDataString());

        // Tapping a card's image moves that member into the header. In this data, positions 3 and
        // 4 hold the next two members checked.
        carousel.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.iv_vf_user_details_image).performClick();
        AppDriver.run(300);
        assertEquals("Jordan Kim", header());
        contactRow(activity.getString(R.string.view_twitter_profile)).performClick();
        assertEquals("https://twitter.com/example_jordan", shadowOf(activity).getNextStartedActivity().getDataString());

        carousel.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.iv_vf_user_details_image).performClick();
        AppDriver.run(300);
        assertEquals("Taylor Reed", header());
        TextView bio = (TextView) view(R.id.tv_user_details_bio);
        // The test waits until the show-more toggle is shown before tapping it. The toggle
        // switches maxLines between unlimited and 4, and its label between show more and show
        // less.
        waitFor(() -> view(R.id.tv_user_details_show_more).isShown());
        click(R.id.tv_user_details_show_more);
        assertEquals(Integer.MAX_VALUE, bio.getMaxLines());
        assertEquals(activity.getString(R.string.show_less), ((TextView) view(R.id.tv_user_details_show_more)).getText().toString());
        click(R.id.tv_user_details_show_more);
        assertEquals(4, bio.getMaxLines());
    }

    @Test
    public void chosenMemberStaysCentredAfterAFlingBackAndAReturnToTheScreen() {
        openTeam();
        teamRow("Jordan Kim").performClick();
        waitForFragment("UserDetailsFragment");
        AppDriver.run(500);
        RecyclerView carousel = (RecyclerView) view(R.id.rcyList);
        // The item count is saved so it can be compared after the return, to prove the carousel
        // was not refilled with more items.
        int shown = carousel.getAdapter().getItemCount();
        // Jordan is the first member of the carousel: a fling back has nowhere to go
        carousel.fling(-8000, 0);
        AppDriver.run(1500);
        assertEquals("Jordan Kim", header());

        // A feedback push tapped opens its screen on top; back returns here
        controller.newIntent(new Intent(activity, MainActivity.class)
                .putExtra("type", "briefingFeedback").putExtra("data", "{\"briefingId\":\"b-live\"}"));
        waitForFragment("FeedbackDetailsFragment");
        activity.onBackPressed();
        waitForFragment("UserDetailsFragment");
        AppDriver.run(500);
        assertEquals("Jordan Kim", header());
        assertEquals(shown, ((RecyclerView) view(R.id.rcyList)).getAdapter().getItemCount());
    }

    @Test
    public void teamServerErrorShowsTheErrorDialog() {
        signIn();
        waitFor(() -> view(R.id.contact_briefing_team) != null);
        // The organiser takes the attendee off the briefing: its team is no longer theirs to see
        server.removeAttendee("b-live", "u-alex");
        click(R.id.contact_briefing_team);
        // Waits for a dialog that is both showing and holding the error text, since a stale
        // earlier dialog could also be the latest.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.something_went_wrong_please_try_again_later)));
    }

    @Test
    public void discoveryCentreOnTopWhenTheProcessIsRestored() {
        signIn();
        waitFor(() -> view(R.id.navigate_to_discovery_center) != null);
        click(R.id.navigate_to_discovery_center);
        waitForFragment("DiscoveryCenterFragment");
        // The leading steps only put the discovery centre on top; restoreAfterProcessDeath does
        // the check.
        restoreAfterProcessDeath();
    }

    @Test
    public void discoveryCentreAddressMapsAndDirections() throws Exception {
        signIn();
        waitFor(() -> view(R.id.navigate_to_discovery_center) != null);
        click(R.id.navigate_to_discovery_center);
        waitForFragment("DiscoveryCenterFragment");
        AppDriver.screenshot(activity, "discovery-centre.png");
        assertEquals("100 Harbour Way, Bayview, CA 94000", ((TextView) view(R.id.tv_address)).getText().toString());
        click(R.id.tv_address);
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping the address copies the coordinates as latitude,longitude, not the address text,
        // and shows a dialog.
        assertEquals("37.7955,-122.3937", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AppDriver.run(1200);

        click(R.id.tv_get_direction);
        // Directions start with a fine-location permission request. The test only checks that it
        // was asked.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        AppDriver.run(1000);
        click(R.id.ll_centre_map);
        waitForFragment("ImageViewFragment");
        waitFor(() -> ((ImageView) view(R.id.iv_image_view)).getDrawable() != null);
        assertEquals("VBC-CENTER-MAP", ((TextView) view(R.id.tv_toolbar_title)).getText().toString());
        activity.onBackPressed();
        AppDriver.run(500);
        // Back from the map image returns to the centre screen with its address intact.
        assertEquals("100 Harbour Way, Bayview, CA 94000", ((TextView) view(R.id.tv_address)).getText().toString());
    }

    @Test
    public void expiredSessionOnTheTeamScreenAsksThenLogsOut() {
        expiredSessionOn(R.id.contact_briefing_team);
    }

    @Test
    public void expiredSessionOnTheDiscoveryCentreAsksThenLogsOut() {
        expiredSessionOn(R.id.navigate_to_discovery_center);
    }

    /** With the stored token no longer valid, the screen the tile opens gets 401: dialog 3, then either button logs out. */
    private void expiredSessionOn(int tile) {
        signIn();
        waitFor(() -> view(tile) != null);
        // Replacing the stored token makes the request the tile triggers fail with 401.
        SharedPrefsUtils.instance.setAccessToken("expired");
        click(tile);
        // On the centre, Play services' own "not supported" dialog may stand over it: the host has no Play services.
        Dialog[] expired = new Dialog[1];
        waitFor(() -> (expired[0] = ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && AppDriver.texts(d.getWindow().getDecorView()).contains(activity.getString(R.string.passcode_expired))).findFirst().orElse(null)) != null);
        expired[0].findViewById(R.id.tv_popup_positive).performClick();
        // The test ends only once the login fragment is resumed, not merely added.
        waitFor(() -> fragment("LoginFragment") != null && fragment("LoginFragment").isResumed());
    }

    private void openTeam() {
        signIn();
        waitFor(() -> view(R.id.contact_briefing_team) != null);
        click(R.id.contact_briefing_team);
        waitForFragment("BriefingTeamFragment");
        // Waiting for a known row, and not just the fragment, makes sure the team data has arrived
        // and been laid out.
        waitFor(() -> teamRow("Dana Novak") != null);
    }

    private String header() {
        return ((TextView) view(R.id.tv_user_header_name)).getText().toString();
    }

    private View teamRow(String name) {
        RecyclerView list = (RecyclerView) view(R.id.rv_briefing_team);
        // The null check on the list lets waitFor poll through this method before the list exists.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView n = list.getChildAt(i).findViewById(R.id.tv_briefing_item_name);
            // Returns the row's root container, which takes the click, instead of the name label.
            if (n != null && name.equals(n.getText().toString())) return list.getChildAt(i).findViewById(R.id.ll_root_view_briefing_item);
        }
        return null;
    }

    private View contactRow(String text) {
        ViewGroup rows = (ViewGroup) view(R.id.ll_user_details_contacts);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = rows.getChildAt(i).findViewById(R.id.tv_contact_details);
            if (text.equals(row.getText().toString())) return row;
        }
        // Throwing instead of returning null makes a missing row fail with its text named.
        throw new AssertionError("no contact row " + text);
    }
}
