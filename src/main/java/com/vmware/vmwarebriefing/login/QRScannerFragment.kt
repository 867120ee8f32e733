/*
 * Scans a QR code with the back camera and passes the decoded text to LoginFragment.setCode. It
 * then goes back through the host activity. onViewCreated registers this fragment as the reader's
 * listener and calls openQRCamera. That method sets up the toolbar and turns on decoding only when
 * camera permission is already granted; otherwise it asks for the permission. The camera starts in
 * onResume and stops in onPause. The host MainActivity is stored in onAttach.
 */
package com.vmware.vmwarebriefing.login

import android.Manifest
import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.crittercism.app.Crittercism
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.vmware.vmwarebriefing.FlavorSpecific
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.utils.MiscUtils
import com.vmware.vmwarebriefing.utils.PermissionUtils

/**
 * A simple [Fragment] subclass.
 */
class QRScannerFragment : Fragment(), QRCodeReaderView.OnQRCodeReadListener {
    private var mainActivity: MainActivity? = null

    init {
        retainInstance = true
    }

    /**
     * Matches the tapped view by id, so the back button is the only view it handles.
     */
    private val onClickListener = View.OnClickListener { view ->
        if (view.id == R.id.iv_toolbar_back) {
            mainActivity!!.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Crittercism.beginUserFlow("Login using QR Code Flow")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Crittercism.endUserFlow("Login using QR Code Flow")
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_qrscanner, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<QRCodeReaderView>(R.id.qrdecoderview).setOnQRCodeReadListener(this)
        openQRCamera()
    }

    private fun openQRCamera() {

        // If permission is missing, the toolbar setup and decoding are skipped in this call, and
        // only a camera permission request is made with PERMISSION_REQ_CAMERA.
        if (PermissionUtils().checkForPermission(this.mainActivity!!, Manifest.permission.CAMERA)) {
            requireView().findViewById<ImageButton>(R.id.iv_toolbar_back).visibility = View.VISIBLE
            requireView().findViewById<ImageButton>(R.id.iv_toolbar_hamburger).visibility = View.GONE
            requireView().findViewById<Toolbar>(R.id.layout_toolbar)
                .setBackgroundResource(R.color.color_aa000000)
            // Moves the toolbar to the top of its parent's drawing order so it stays visible over
            // the camera preview.
            requireView().findViewById<Toolbar>(R.id.layout_toolbar).bringToFront()
            requireView().findViewById<ImageButton>(R.id.iv_toolbar_back)
                .setOnClickListener(onClickListener)
            (requireView().findViewById<TextView>(R.id.tv_toolbar_title)).text =
                getString(R.string.scna_qr_code)
            requireView().findViewById<QRCodeReaderView>(R.id.qrdecoderview).setBackCamera()
            requireView().findViewById<QRCodeReaderView>(R.id.qrdecoderview).setQRDecodingEnabled(true)
        } else {
            PermissionUtils()
                .checkAndHandlePermissionsFromFragment(this, arrayOf(Manifest.permission.CAMERA), PermissionUtils.PERMISSION_REQ_CAMERA)
        }

        // Runs in both branches, so the soft keyboard is hidden whether or not permission is
        // granted.
        MiscUtils.hideKeyboard(this.mainActivity!!, requireView().findViewById<Toolbar>(R.id.layout_toolbar))
    }

    override fun onQRCodeRead(text: String?, points: Array<PointF>?) {
        // Decoding is turned off first so later frames cannot fire this callback again while the
        // screen closes.
        requireView().findViewById<QRCodeReaderView>(R.id.qrdecoderview).setQRDecodingEnabled(false)
        Log.d(FlavorSpecific.LOG_TAG, " QR Code scanned")
        // The decoded text, which may be null, is passed on unchanged.
        LoginFragment.setCode(text)
        mainActivity?.onBackPressed()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mainActivity = context as MainActivity
    }

    override fun onResume() {
        // The camera starts before super.onResume, and onPause stops it before super.onPause.
        requireView().findViewById<QRCodeReaderView>(R.id.qrdecoderview).startCamera()  // Starting camera
        super.onResume()
    }

    override fun onPause() {
        requireView().findViewById<QRCodeReaderView>(R.id.qrdecoderview).stopCamera()    // Stopping camera
        super.onPause()
    }
}
