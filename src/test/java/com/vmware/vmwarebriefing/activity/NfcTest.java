/*
 * Exercises the NFC clip flow on a Robolectric host. The floating button opens a bottom-sheet scan
 * dialog; tap() fakes a tag read and delivers it through the foreground-dispatch PendingIntent the
 * activity registered; the outcome appears as a result dialog. nfcDevice() sets device support per
 * test by switching the NFC system feature and the shadow adapter's hardware flag together, and
 * resetNfc() puts the hardware flag back to present after every test. One test points the
 * app.nfcGatewayUrl system property at a local server answering 401, then restores the old value
 * in a finally block.
 */
package com.vmware.vmwarebriefing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.vmware.vmwarebriefing.AppDriver;
import com.vmware.vmwarebriefing.AppTest;
import com.vmware.vmwarebriefing.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** NFC clip: the scan sheet, a tag as the system dispatches it, the gateway, the briefing's clip call. */
public class NfcTest extends AppTest {


    @After
    public void resetNfc() {
        // The hardware flag is set through a static ShadowNfcAdapter method. A false value left by
        // deviceWithoutNfcIsTold would otherwise carry into later tests.
        ShadowNfcAdapter.setNfcHardwareExists(true);
    }

    @Test
    public void scannedTagClipsItsItemAndViewNowOpensThePreview() throws Exception {
        nfcDevice(true);
        signIn();
        openScanSheet();
        shot(ShadowDialog.getLatestDialog(), "nfc-sheet.png");
        // A text record reading lock=4711 clips an item. The wait ends when the latest dialog is
        // no longer the bottom sheet, that is, when the result dialog has replaced it.
        tap("lock=4711");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.you_have_successfully_clipped_one_item), text(d, R.id.tv_popup_subtitle));
        shot(d, "nfc-clipped.png");
        // The positive button of the clipped dialog must open the preview, showing the clipped PDF
        // in pdf_viewer.
        d.findViewById(R.id.tv_popup_positive).performClick();
        waitForFragment("PreviewShareItemFragment");
        assertTrue("the clipped PDF shown", view(R.id.pdf_viewer).isShown());
        AppDriver.screenshot(activity, "nfc-preview.png");
    }

    @Test
    public void nfcOffToastThenBadTagOrGatewayErrorsShowDialog14AndScanningReArms() throws Exception {
        nfcDevice(true);
        signIn();
        // With the adapter disabled, tapping the button must show the
        // please_activate_nfc_on_your_device toast.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(false);
        waitFor(() -> view(R.id.fab_nfc).isShown());
        click(R.id.fab_nfc);
        assertEquals(activity.getString(R.string.please_activate_nfc_on_your_device), ShadowToast.getTextOfLatestToast());
        AppDriver.run(600);
        openScanSheet();
        // A record with no lock= code must give tap_nfc_properly. lock=9999 below must give
        // failed_to_scan_nfc.
        tap("no lock code here");
        assertEquals(activity.getString(R.string.tap_nfc_properly), text(ShadowDialog.getLatestDialog(), R.id.tv_popup_subtitle));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_popup_single_negative).performClick();
        // After each error is dismissed, 3.2 s of looper time pass before the next tap. The
        // successful clip at the end shows that scanning works again after every failure kind
        // tried here.
        AppDriver.run(3200);
        tap("lock=9999");
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.failed_to_scan_nfc), text(ShadowDialog.getLatestDialog(), R.id.tv_popup_subtitle));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_popup_single_negative).performClick();
        AppDriver.run(3200);
        // A local server on an ephemeral loopback port answers every request with 401 and no body
        // (length -1). A tag that would otherwise clip therefore fails at the gateway step with
        // the same failed_to_scan_nfc message.
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.createContext("/", ex -> { ex.sendResponseHeaders(401, -1); ex.close(); });
        gateway.start();
        // The previous property value is kept, so the finally block can put it back even if the
        // assertion fails.
        String gatewayUrl = System.getProperty("app.nfcGatewayUrl");
        System.setProperty("app.nfcGatewayUrl", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/");
        try {
            tap("lock=4711");
            waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
            assertEquals(activity.getString(R.string.failed_to_scan_nfc), text(ShadowDialog.getLatestDialog(), R.id.tv_popup_subtitle));
        } finally {
            System.setProperty("app.nfcGatewayUrl", gatewayUrl);
            gateway.stop(0);
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_popup_single_negative).performClick();
        AppDriver.run(3200);
        tap("lock=4712");
        waitFor(() -> activity.getString(R.string.clipped).equals(text(ShadowDialog.getLatestDialog(), R.id.tv_popup_title)));
    }

    @Test
    public void pushTapOverTheSheetAndAnAnswerAfterItClosedLeaveScanningWorking() throws Exception {
        nfcDevice(true);
        signIn();
        openScanSheet();
        synchronized (server) { // the gateway answers only once the sheet is closed
            tap("lock=4711");
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_nfc_scan_cancel).performClick();
        }
        // Once the synchronized block ends, the held-back gateway answer can arrive. One second
        // lets it land after the sheet has closed, and the test then checks that a new sheet still
        // clips.
        AppDriver.run(1000);
        openScanSheet();
        // A push-style intent of type briefingFeedback reaches the activity while the new sheet is
        // open. The following tap must still end with the clipped title.
        Intent push = new Intent(activity, MainActivity.class);
        push.putExtra("type", "briefingFeedback");
        push.putExtra("data", "{\"briefingId\":\"b-live\"}");
        controller.newIntent(push);
        tap("lock=4711");
        waitFor(() -> activity.getString(R.string.clipped).equals(text(ShadowDialog.getLatestDialog(), R.id.tv_popup_title)));
    }

    @Test
    public void deviceWithoutNfcIsTold() throws Exception {
        nfcDevice(false);
        signIn();
        waitFor(() -> view(R.id.fab_nfc).isShown());
        click(R.id.fab_nfc);
        assertEquals(activity.getString(R.string.your_device_does_not_support_nfc), ShadowToast.getTextOfLatestToast());
    }

    private void nfcDevice(boolean present) {
        // The package manager feature and the shadow adapter's hardware flag are set together, so
        // NFC support reads the same through PackageManager and through NfcAdapter.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, present);
        ShadowNfcAdapter.setNfcHardwareExists(present);
    }

    private void openScanSheet() {
        // The adapter is enabled first, so the button opens the scan sheet rather than showing the
        // activate-NFC toast.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        waitFor(() -> view(R.id.fab_nfc).isShown());
        click(R.id.fab_nfc);
        assertTrue("scan sheet shown", ShadowDialog.getLatestDialog() instanceof BottomSheetDialog
                && ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Plays the NFC service: a tag holding one NDEF text record, read through a tag service, is sent
     * through the PendingIntent the activity registered for foreground dispatch.
     */
    private void tap(String text) throws Exception {
        // One English text record makes up the message. The same message is put in the Ndef
        // extras, returned by the fake service's ndefRead, and listed in EXTRA_NDEF_MESSAGES, so
        // every read path sees it.
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", text));
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        // These are the extras the Ndef technology reads when it is built from a tag: maximum
        // length, card state and NDEF type.
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, 1);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // A dynamic proxy implements INfcTag. ndefRead returns the message and asBinder a new
        // Binder. Every other method returns a default, true for boolean, 0 for int and null
        // otherwise, so status and connect calls report success.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "ndefRead": return message;
                        case "asBinder": return new Binder();
                        default:
                            Class<?> r = method.getReturnType();
                            return r == boolean.class ? Boolean.TRUE : r == int.class ? 0 : null;
                    }
                });
        byte[] id = {0x04, (byte) 0xA1, 0x22, 0x33, 0x44, 0x55, 0x66};
        Tag tag = new Tag(id, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 1, 0L, service);
        // The host's Ndef.connect() only sets a flag of its own; the real one marks the tag's technology
        // connected, which getNdefMessage() checks. Mark it as the real connect() would.
        tag.setConnectedTechnology(TagTechnology.NDEF);

        // The shadow adapter keeps the PendingIntent passed to foreground dispatch. Its saved
        // intent is copied, filled with the tag, id and messages, and handed to the activity as a
        // new intent, as the NFC service would deliver it.
        PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(activity)).getIntent();
        Intent fill = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
        fill.putExtra(NfcAdapter.EXTRA_TAG, tag);
        fill.putExtra(NfcAdapter.EXTRA_ID, id);
        fill.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {message});
        Intent delivered = new Intent(shadowOf(dispatch).getSavedIntent());
        // With flags 0, fillIn copies the action only if the saved intent has none, merges the
        // extras, and keeps the saved intent's component.
        delivered.fillIn(fill, 0);
        controller.newIntent(delivered);
        AppDriver.run(500);
    }

    /** Writes a PNG of a dialog's window (AppDriver.screenshot draws the activity's window only). */
    private static void shot(Dialog d, String name) throws IOException {
        View root = d.getWindow().getDecorView();
        // Both sizes are raised to at least 1, because createBitmap rejects a zero width or height
        // and a dialog window not yet laid out reports 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The PNG goes to the target directory under the working directory, and is overwritten on
        // each run.
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
