/*
 * Shows the open-source licence text, which it reads from a raw resource. onCreate begins an
 * analytics user flow, and onCreateView ends it. onViewCreated sets up the toolbar and listeners
 * and copies the resource into an in-memory buffer. It then posts a task that puts the text into
 * the TextView. Back taps go to the MainActivity captured in onAttach.
 */
package com.vmware.vmwarebriefing.login

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.crittercism.app.Crittercism
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import java.io.ByteArrayOutputStream
import java.io.IOException

class OpenSourceFragment : Fragment() {
    private var mainActivity: MainActivity? = null

    init {
        retainInstance = true
    }

    private val onClickListener = View.OnClickListener { view ->
        if (view === requireView().findViewById<ImageButton>(R.id.iv_toolbar_back)) {
            mainActivity!!.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the endUserFlow call in onCreateView, which uses the same flow name.
        Crittercism.beginUserFlow("Open Source License Screen Visit")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Crittercism.endUserFlow("Open Source License Screen Visit")
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_open_source, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        setupListeners()
        // Copies one byte per read call until read returns -1. An IOException stops the copy, and
        // only the bytes copied so far are shown.
        val inputStream = resources.openRawResource(R.raw.open_source_license)
        val byteArrayOutputStream = ByteArrayOutputStream()
        var i: Int
        try {
            i = inputStream.read()
            while (i != -1) {
                byteArrayOutputStream.write(i)
                i = inputStream.read()
            }

            inputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // A Handler made without a looper uses the calling thread's looper, so the text is set
        // after the current main-thread work finishes.
        Handler().post {
            val textView = requireView().findViewById<TextView>(R.id.tv_textview)
            if (textView != null) {
                // toString decodes the buffered bytes with the platform default charset.
                textView.text = byteArrayOutputStream.toString()
            }
        }
    }

    private fun setupListeners() {
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_back).setOnClickListener(onClickListener)

        val textView = requireView().findViewById<TextView>(R.id.tv_textview)
        // Turns off long-press, click and enabled state so the licence text acts as static display
        // only.
        textView?.isLongClickable = false
        textView?.isClickable = false
        textView?.isEnabled = false
    }

    private fun setupToolbar() {
        requireView().findViewById<Toolbar>(R.id.layout_toolbar)
            .setBackgroundResource(R.drawable.ic_toolbar_bg)
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_back).visibility = View.VISIBLE
        (requireView().findViewById<TextView>(R.id.tv_toolbar_title)).text =
            getString(R.string.caps_open_source_license)
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_hamburger).visibility = View.GONE

        // setupListeners also registers this listener; calling setOnClickListener again replaces
        // it with the same one.
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_back).setOnClickListener(onClickListener)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mainActivity = context as MainActivity
    }
}
