/*
 * Shows a compose-email screen prefilled with a subject and body passed as arguments, and posts
 * the recipients, subject, body and URI to the briefing API. onAttach must run first: it stores
 * the MainActivity that every later step uses. onCreate reads the arguments, onCreateView saves
 * the window's soft-input mode and switches it to resize, and onViewCreated fills the fields and
 * wires the listeners. Sending parses comma-separated addresses, checks each one, converts line
 * breaks to HTML breaks and enqueues the request. The result goes to an optional listener, success
 * closes the screen, and onDestroyView puts the saved soft-input mode back.
 */
package com.vmware.vmwarebriefing.briefcase

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.networks.controller.RetrofitController
import com.vmware.vmwarebriefing.common.networks.model.briefcaseDelete.BriefcaseDeleteModel
import com.vmware.vmwarebriefing.common.networks.requestModel.RequestBody
import com.vmware.vmwarebriefing.utils.MiscUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import java.util.ArrayList

/**
 * The listener may be null, in which case results are shown only through toasts and navigation.
 */
class EmailTemplateFragment(private var emailTemplateListener: EmailTemplateFragmentListener? = null) : Fragment() {

    private val TAG = EmailTemplateFragment::class.java.name
    private var subject: String? = null
    private var emailBody: String? = null
    private var emailUri: String? = null
    /**
     * Set in onAttach only when the host is a MainActivity; because it is lateinit, any use under
     * another host throws, starting in onCreateView.
     */
    private lateinit var mainActivity: MainActivity
    /**
     * Stays null if the window or its attributes are absent; onDestroyView then leaves the
     * soft-input mode as it is.
     */
    private var originalMode: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { bdl ->
            subject = bdl.getString(ARG_EMAIL_SUBJECT)
            emailBody = bdl.getString(ARG_EMAIL_BODY)
            emailUri = bdl.getString(ARG_EMAIL_URI)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Read before the mode is overridden on the next line, so that onDestroyView can restore
        // it.
        originalMode = mainActivity.window?.attributes?.softInputMode
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return inflater.inflate(R.layout.fragment_email_template, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val emailSubject = view.findViewById<TextView>(R.id.email_subject)
        val emailContent = view.findViewById<EditText>(R.id.et_email_content)

        setListeners()

        // The string resource is a format template, and the subject argument is filled into it.
        val sub = String.format(getString(R.string.email_subject), subject)
        emailSubject.text = sub

        emailContent.setText(emailBody)

        setupToolbar()
    }

    private fun setListeners() {
        requireView().findViewById<TextView>(R.id.email_cancel).setOnClickListener(onClickListener)
        requireView().findViewById<TextView>(R.id.email_send).setOnClickListener(onClickListener)

        requireView().findViewById<EditText>(R.id.email_to_edit_box)?.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    MiscUtils.hideKeyboard(
                        mainActivity,
                        requireView().findViewById<EditText>(R.id.email_to_edit_box)
                    )
                }
            }

        requireView().findViewById<EditText>(R.id.et_email_content)?.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    MiscUtils.hideKeyboard(
                        mainActivity,
                        requireView().findViewById<EditText>(R.id.et_email_content)
                    )
                }
            }
        requireView().findViewById<Toolbar>(R.id.layout_toolbar)
            .setOnClickListener(onClickListener)
    }

    /**
     * One handler serves the send, cancel and back buttons and the toolbar; a tap on the toolbar
     * background hides the keyboard for both edit fields.
     */
    val onClickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.email_send -> {
                callApiToSendEmail()
            }
            // iv_toolbar_back is hidden in setupToolbar but still gets this handler.
            R.id.email_cancel, R.id.iv_toolbar_back -> {
                mainActivity.onBackPressed()
            }
            R.id.layout_toolbar -> {
                MiscUtils.hideKeyboard(mainActivity, requireView().findViewById<EditText>(R.id.et_email_content))
                MiscUtils.hideKeyboard(mainActivity, requireView().findViewById<EditText>(R.id.email_to_edit_box))
            }
        }
    }

    private fun setupToolbar() {
        requireView().findViewById<Toolbar>(R.id.layout_toolbar)
            .setBackgroundResource(R.drawable.ic_toolbar_bg)

        // The back button is hidden, so the cancel button and the system back action are the ways
        // to leave.
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_back).visibility = View.GONE

        requireView().findViewById<TextView>(R.id.tv_toolbar_title).text =
            getString(R.string.email_compose_mail)

        requireView().findViewById<ImageButton>(R.id.iv_toolbar_hamburger).visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_back)
            .setOnClickListener(onClickListener)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is MainActivity) {
            mainActivity = context
        }
    }

    companion object {
        const val ARG_EMAIL_SUBJECT = "email_subject"
        const val ARG_EMAIL_BODY = "email_body"
        const val ARG_EMAIL_URI = "email_uri"
    }

    private fun callApiToSendEmail() {
        val request = RequestBody()
        val emails = ArrayList<String>(0)

        val toEmails = requireView().findViewById<EditText>(R.id.email_to_edit_box).text
        // An empty or blank field stops here with a toast, before any request is built.
        if (toEmails.isNullOrBlank()) {
            Toast.makeText(mainActivity, getString(R.string.please_enter_email_address), Toast.LENGTH_SHORT)
                .show()
            return
        } else {
            // remove all white spaces
            val regex = Regex("\\s") // for matching white space
            val stringWithoutSpace = regex.replace(toEmails, "")

            // split by comma seperated string
            val splited = stringWithoutSpace.split(",")
            emails.addAll(splited)
        }

        // A single bad entry rejects the whole list, and nothing is sent.
        if (!areEmailRecipientsValid(emails)) {
            Toast.makeText(
                mainActivity, mainActivity.getString(R.string.please_enter_a_valid_email_address),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        request.uri = emailUri
        request.emails = emails
        request.subject = subject
        if (requireView().findViewById<EditText>(R.id.et_email_content)?.text.toString().isNotEmpty()
        ) {
            // Example: "hi\r\nthere" becomes "hi<br />there". A lone \r is not converted. An empty
            // body leaves request.body unassigned.
            val emailContent =
                requireView().findViewById<EditText>(R.id.et_email_content)?.text.toString()

            // turn line breaks into HTML breaks
            request.body = Regex("(\\r\\n|\\n)").replace(emailContent, "<br />")
        }

        // If the controller or the API is null, the call is null: nothing is sent and neither a
        // toast nor a listener callback follows.
        val call = RetrofitController.getInstance()?.getBriefingApi()?.sendBriefcaseEmail(request)
        call?.enqueue(object : Callback<BriefcaseDeleteModel> {

            // Runs for network and conversion errors, and also from onResponse for non-success
            // statuses, so the listener and the user see one failure path.
            override fun onFailure(call: Call<BriefcaseDeleteModel>, t: Throwable) {
                Log.d(TAG, "Failed to Sent emails")
                emailTemplateListener?.onFailure()
                Toast.makeText(
                    mainActivity, mainActivity.getString(R.string.email_send_failed),
                    Toast.LENGTH_SHORT
                ).show()
            }

            // Retrofit calls this for any HTTP response, error statuses included, so an error
            // status is handed to onFailure as well.
            override fun onResponse(
                call: Call<BriefcaseDeleteModel>,
                response: Response<BriefcaseDeleteModel>
            ) {
                if (!response.isSuccessful) return onFailure(call, HttpException(response))
                Log.d(TAG, "Sent emails")
                emailTemplateListener?.onSuccess()
                // Success closes the screen through the activity's back handling. Failure keeps it
                // open with the typed input intact.
                mainActivity.onBackPressed()
            }
        })
    }

    /**
     * Entries are trimmed again before both checks, and the first failing entry returns false. An
     * empty list would return true, but split always yields at least one element.
     */
    private fun areEmailRecipientsValid(toEmails: ArrayList<String>): Boolean {
        toEmails.forEach {
            if (it.trim().isBlank()) {
                return false
            } else if (!Patterns.EMAIL_ADDRESS.matcher(it.trim()).matches()) {
                return false
            }
        }
        return true
    }

    /**
     * Hides the keyboard for the body field, then restores the mode saved in onCreateView if one
     * was recorded.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        MiscUtils.hideKeyboard(mainActivity, requireView().findViewById<EditText>(R.id.et_email_content))
        originalMode?.let {
            activity?.window?.setSoftInputMode(it)
        }
    }
}
