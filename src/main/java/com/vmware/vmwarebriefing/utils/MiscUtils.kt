/*
 * Collects Android helpers that act on MainActivity and shared preferences: storing OAuth token
 * values, showing a custom dialog, parsing and formatting dates, normalising URLs, loading images,
 * shortening names, and wrapping system services. setTokenDetails turns a server token model into
 * SharedPrefsUtils entries and uses getTokenExpiryTime to compute an absolute expiry time.
 * showDialog returns nothing. Callers learn of clicks by subscribing to DialogEvents on the
 * default EventBus and matching the id they passed in. loadImage sends every URL through
 * getHttpsFormattedUrl, so its requests are encoded and carry a scheme.
 */
package com.vmware.vmwarebriefing.utils

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.vmware.vmwarebriefing.FlavorSpecific
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.networks.model.OAuthTokenModel
import com.vmware.vmwarebriefing.common.networks.model.agenda.Contact
import com.vmware.vmwarebriefing.common.networks.model.briefingItem.VdcContact
import com.vmware.vmwarebriefing.common.utils.SharedPrefsUtils
import com.vmware.vmwarebriefing.utils.events.DialogEvents

import org.greenrobot.eventbus.EventBus

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * <h1>MiscUtils class</h1>
 * handles the misc utils
 */

object MiscUtils {
    /**
     * Simple name of this object's class, put in front of log messages.
     */
    private val TAG = this::class.java.simpleName
    /**
     * Milliseconds taken off the expiry in getTokenExpiryTime. With expiresIn 3600, the stored
     * expiry is now + 3,600,000 − 30,000 ms.
     */
    private const val TOKEN_EXPIRY_BUFFER_TIME = 30000
    /**
     * Pattern used only to format the computed expiry in the debug log line.
     */
    private val RETROFIT_CONTROLLER_DATE_FORMAT = "dd/MM/yyyy hh:mm:ss.SSS"
    /**
     * Characters that Uri.encode leaves as they are in getHttpsFormattedUrl. Scheme separators,
     * query delimiters and existing percent escapes survive, while spaces and other characters are
     * percent-encoded.
     */
    private var ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%$;"

    /**
     * Get the token expiry time.
     *
     * @param expiryTimeInSecs expiry time received from server for given oauth token.
     * @return System time when the token will expire.
     */
    private fun getTokenExpiryTime(expiryTimeInSecs: Int): Long {
        /* A buffer time is subtracted so that the token is treated as expired
         * slightly before the expiry time reported by the server.
         */
        val tokenExpiryTime = (System.currentTimeMillis() + expiryTimeInSecs * 1000
                - TOKEN_EXPIRY_BUFFER_TIME)

        Log.d(FlavorSpecific.LOG_TAG, "$TAG in getTokenExpiryTime(): tokenExpiryTime With buffer " + getDate(tokenExpiryTime, RETROFIT_CONTROLLER_DATE_FORMAT))
        return tokenExpiryTime
    }

    /**
     * method get the date
     * @param milliSeconds
     * @param dateFormat
     */
    private fun getDate(milliSeconds: Long, dateFormat: String): String {
        // Create a DateFormatter object for displaying date in specified format.
        val formatter = SimpleDateFormat(dateFormat)

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = milliSeconds
        // The text uses the device's default time zone and locale, because neither the Calendar
        // nor the SimpleDateFormat is given one.
        return formatter.format(calendar.time)
    }

    /**
     * method set token details
     * @param model
     */
    fun setTokenDetails(model: OAuthTokenModel?) {
        Log.v(FlavorSpecific.LOG_TAG, "$TAG in setTokenDetails()")

        // A null model leaves every stored value untouched.
        if (model == null) {
            return
        }

        // A non-null model must carry all four fields. A missing one throws at its !!, and by then
        // the fields before it have already been written.
        SharedPrefsUtils.getInstance()!!.accessToken = model.accessToken!!

        SharedPrefsUtils.getInstance()!!.refreshToken = model.refreshToken!!

        SharedPrefsUtils.getInstance()!!.tokenType = model.tokenType!!

        // expiresIn is in seconds. getTokenExpiryTime turns it into an absolute wall-clock time in
        // milliseconds.
        val expiryTime = model.expiresIn!!
        val expiry = getTokenExpiryTime(expiryTime)

        SharedPrefsUtils.getInstance()!!.expiryTime = expiry

        // The retrieval time is the current moment without the buffer, recorded after the expiry.
        SharedPrefsUtils.getInstance()!!.tokenRetreivalTime = System.currentTimeMillis()
    }

    /**
     * Shows a dialog with one or two buttons and reports clicks through EventBus
     * @param mainActivity
     * @param id dialog id posted with the click event
     */
    fun showDialog(mainActivity: MainActivity, id: Int? = null, title: String? = null, text: String? = null, btnNegativeText: String? = null,
                   btnPositiveText: String? = null, btnCloseVisible: Boolean = true) {
        val builder = AlertDialog.Builder(mainActivity)
        // The view takes layout params from the activity's content view but is not attached to it
        // (false). The builder attaches it to the dialog.
        val dialogView = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_layout, mainActivity.findViewById<ViewGroup>(android.R.id.content), false)
        // The listeners below cancel the dialog through this variable. It is set at
        // builder.create(), which runs before any click can arrive.
        var alert: AlertDialog? = null
        builder.setView(dialogView)
        dialogView.findViewById<TextView>(R.id.tv_popup_title).text = title
        dialogView.findViewById<TextView>(R.id.tv_popup_subtitle).text = text
        // Null or empty positive text selects single-button mode. Only tv_popup_single_negative
        // shows, carrying btnNegativeText, and the two-button row is hidden.
        if (btnPositiveText.isNullOrEmpty()) {
            dialogView.findViewById<TextView>(R.id.tv_popup_single_negative).visibility = View.VISIBLE
            dialogView.findViewById<LinearLayout>(R.id.ll_popup_btns).visibility = View.GONE
            dialogView.findViewById<TextView>(R.id.tv_popup_single_negative).text = btnNegativeText
            dialogView.findViewById<TextView>(R.id.tv_popup_single_negative).setOnClickListener {
                // In single-button mode the id is optional. Without one, the click just closes the
                // dialog.
                if (id != null) EventBus.getDefault().post(DialogEvents(id, DialogInterface.BUTTON_POSITIVE))
                alert?.cancel()
            }

            // With btnCloseVisible false, the icon stays INVISIBLE, keeping its space, and has no
            // listener.
            if (btnCloseVisible) {
                dialogView.findViewById<ImageView>(R.id.iv_dialog_close).setOnClickListener({
                    // The close icon posts its own view id as the button value, only when an id is given.
                    if (id != null) EventBus.getDefault().post(DialogEvents(id, dialogView.findViewById<ImageView>(R.id.iv_dialog_close).id))
                    alert?.cancel()
                })
            } else dialogView.findViewById<ImageView>(R.id.iv_dialog_close).visibility = View.INVISIBLE
        } else {
            // Two-button mode: the single button is removed from layout and the row is shown.
            dialogView.findViewById<TextView>(R.id.tv_popup_single_negative).visibility = View.GONE
            dialogView.findViewById<LinearLayout>(R.id.ll_popup_btns).visibility = View.VISIBLE

            // For this dialog id both buttons get 14 sp text. TextView.textSize is set in scaled
            // pixels.
            if (id == Constants.DELETE_BRIEFCASE_ITEM) {
                dialogView.findViewById<TextView>(R.id.tv_popup_positive).textSize = 14.0f
                dialogView.findViewById<TextView>(R.id.tv_popup_negative).textSize = 14.0f
            }
            dialogView.findViewById<TextView>(R.id.tv_popup_positive).text = btnPositiveText
            dialogView.findViewById<TextView>(R.id.tv_popup_negative).text = btnNegativeText

            dialogView.findViewById<TextView>(R.id.tv_popup_positive).setOnClickListener {
                // In two-button mode a click throws at id!! when no id was given. Subscribers tell
                // the buttons apart by the DialogInterface constant each listener posts.
                EventBus.getDefault().post(DialogEvents(id!!, DialogInterface.BUTTON_NEGATIVE))
                alert?.cancel()
            }
            dialogView.findViewById<TextView>(R.id.tv_popup_negative).setOnClickListener {
                EventBus.getDefault().post(DialogEvents(id!!, DialogInterface.BUTTON_POSITIVE))
                alert?.cancel()
            }
            if (btnCloseVisible) {
                dialogView.findViewById<ImageView>(R.id.iv_dialog_close).setOnClickListener({
                    if (dialogView.findViewById<ImageView>(R.id.iv_dialog_close) != null) {
                        // Here the close icon posts BUTTON_NEUTRAL, while in single-button mode it
                        // posts its own view id.
                        EventBus.getDefault().post(DialogEvents(id!!, DialogInterface.BUTTON_NEUTRAL))
                        alert?.cancel()
                    }
                })
            } else dialogView.findViewById<ImageView>(R.id.iv_dialog_close).visibility = View.INVISIBLE
        }

        alert = builder.create()
        // Removes the default dialog window background, so only the inflated view is drawn.
        alert.window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        // Back presses and outside touches do not dismiss the dialog. It closes only through the
        // click listeners above.
        alert.setCancelable(false)
        alert.show()
    }

    /**
     * method hide keyboard
     * @param activity
     * @param view
     */
    fun hideKeyboard(activity: MainActivity, view: View?) {
        // A null view is ignored. Otherwise the keyboard is hidden for the window the view is
        // attached to, using its token.
        if (view != null) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Parses text with the given pattern in Locale.US. Null, empty, blank or unparseable text
     * gives null. SimpleDateFormat.parse reads from the start and may ignore trailing characters,
     * so "12/03/2020xyz" with "dd/MM/yyyy" still yields a date.
     */
    fun getFormattedDateTimeObject(text: String?, formatter: String): Date? {
        var briefingDate: Date? = null
        if (text.isNullOrBlank()) {
            return briefingDate
        }
        try {
            briefingDate = SimpleDateFormat(formatter, Locale.US)
                    .parse(text)
        } catch (e: ParseException) {

        }
        return briefingDate
    }

    /**
     * Formats a date as day with an English ordinal suffix plus the month abbreviation in the
     * default locale. Days 1, 21 and 31 get "st", 2 and 22 get "nd", 3 and 23 get "rd", and 11, 12
     * and 13 get "th" through in11to18.
     */
    fun getFormattedDate(date: Date): String {
        val calendar = Calendar.getInstance()
        calendar.time = date
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        if (in11to18(day)) {
            return SimpleDateFormat("d'th' MMM").format(date)
        } else {
            when (day % 10) {
                1 -> return SimpleDateFormat("d'st' MMM").format(date)
                2 -> return SimpleDateFormat("d'nd' MMM").format(date)
                3 -> return SimpleDateFormat("d'rd' MMM").format(date)
                else -> return SimpleDateFormat("d'th' MMM").format(date)
            }
        }
    }

    /**
     * Inclusive range 11..18. Only 11, 12 and 13 change the outcome, since 14 to 18 end in 4 to 8
     * and would get "th" anyway.
     */
    private fun in11to18(i: Int) = 11 <= i && 18 >= i
    /**
     * utility method to modify url into proper format
     * @param context
     * @param url
     */
    fun getHttpsFormattedUrl(context: Context?, url: String?): String {
        // A null URL gives an empty string, with no prefix.
        if (url == null) return ""
        // Encoding runs before the scheme check, so "host/a b" becomes "host/a%20b".
        var result = Uri.encode(url, ALLOWED_URI_CHARS)

        // Without a context the encoded URL is returned as is, because the scheme strings and
        // prefix format are read from resources.
        if (context == null) return result
        // The scheme test uses contains on the whole string, so a match anywhere counts. Only when
        // neither string appears is the result wrapped with the https_prefix format.
        if (result.contains(context.getString(R.string.http)) || result.contains(context.getString(R.string.https))) return result
        return String.format(context.getString(R.string.https_prefix), result)
    }

    /**
     * Load image from the offline cache, falling back to the network on failure
     * @param mainActivity
     * @param imageView
     * @param imageUrl
     * @param placeholderImage
     */
    fun loadImage(mainActivity: MainActivity?, imageView: ImageView, imageUrl: String, placeholderImage: Int) {
        // The first request uses NetworkPolicy.OFFLINE, so Picasso reads only from its cache. A
        // cache miss ends in onError, and the second request goes to the network with only the
        // placeholder, without fit or centerInside. A null activity means the URL gets no scheme
        // prefix.
        Picasso
                .get()
                .load(getHttpsFormattedUrl(mainActivity, imageUrl))
                .networkPolicy(NetworkPolicy.OFFLINE)
                .fit()
                .centerInside()
                .placeholder(placeholderImage)
                .into(imageView, object : Callback {
                    // A cache hit has already filled imageView, so nothing more is needed.
                    override fun onSuccess() {

                    }

                    override fun onError(e: Exception) {
                        Picasso
                                .get()
                                .load(getHttpsFormattedUrl(mainActivity, imageUrl))
                                .placeholder(placeholderImage)
                                .into(imageView)
                    }
                })
    }

    /**
     * A name no longer than length is returned as is. A longer one containing whitespace becomes
     * its first word plus the initials of its last word. With length 8, "Ann Marie Lee" splits
     * into three parts and gives "Ann L". A long single word stays unchanged.
     */
    fun calculateNameLengths(displayName: String?, length: Int): String {
        if (displayName == null || displayName.isBlank()) {
            return ""
        }

        var shortName: String = displayName
        if (displayName.length > length) {
            // Splits on each single whitespace character. A trailing space leaves an empty last
            // part, for which getInitials returns "".
            val nameFulls = displayName.split("\\s".toRegex())

            if (nameFulls.size > 1) {
                shortName = nameFulls[0] + " " + getInitials(nameFulls[nameFulls.size - 1])
            }
        }
        return shortName
    }

    /**
     * Returns the first character of each space-separated part of the name
     */
    fun getInitials(name: String): String {
        if (name.isEmpty()) {
            return ""
        }
        var initials = ""

        val listSplit = name.split(" ".toRegex())
        // The subList drops trailing empty pieces left by trailing spaces. "Lee " splits into
        // ["Lee", ""] and gives "L", while an all-space name gives subList(0, 0) and "".
        for (piece in listSplit.subList(0, listSplit.indexOfLast { it.isNotEmpty() } + 1)) {
            initials += piece[0]
        }
        return initials
    }

    fun capitalize(str: String?): String {
        if (str == null || str.isEmpty()) {
            return ""
        }
        // The whole string is lowercased in the default locale first, so "hELLO" becomes "Hello".
        val valLowercase = str.toLowerCase()
        val firstChar = valLowercase[0]
        if (!Character.isUpperCase(firstChar)) {
            return (Character.toUpperCase(firstChar)).toString() + valLowercase.substring(1)
        }
        return valLowercase
    }

    fun dpToPx(mainActivity: MainActivity?, valueInDp: Float): Float {
        val metrics = mainActivity?.resources?.displayMetrics
        // Multiplies by the screen density, so 16 dp at density 2.0 gives 32f.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics)
    }

    /**
     * Each read runs the function again. JvmName keeps the Java getter name the same as the
     * property.
     */
    val dateWithoutTimeUsingFormat: Date @JvmName("dateWithoutTimeUsingFormat") get() = getDateWithoutTimeUsingFormat()

    @Throws(ParseException::class)
    fun getDateWithoutTimeUsingFormat(): Date {
        val formatter = SimpleDateFormat("dd/MM/yyyy", Locale.US)
        // Formatting and then reparsing with a date-only pattern drops the time of day. The result
        // is today's midnight in the default time zone.
        return formatter.parse(formatter.format(Date()))
    }

    fun showLoader(mainActivity: MainActivity, imageView: ImageView, loaderDrawable: Int, value: Boolean) {
        val context = mainActivity.applicationContext
        if (context != null) {
            // The loader is loaded and shown only when value is true and the view is GONE. Every
            // other case clears the Glide request and hides the view, including value true on a
            // view that is already VISIBLE or INVISIBLE.
            if (value && imageView.visibility == View.GONE) {
                // Glide is given the application context, so the request follows the application
                // lifecycle rather than the activity's.
                Glide.with(context).load(loaderDrawable).into(imageView)
                imageView.visibility = View.VISIBLE
            } else {
                Glide.with(context).clear(imageView)
                imageView.visibility = View.GONE
            }
        }
    }

    fun setAutoRotate(activity: MainActivity) {
        // UNSPECIFIED leaves the orientation choice to the system.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    fun setAutoRotateLandScape(activity: MainActivity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    fun setPortraitOrientation(activity: MainActivity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    fun convertToVdcContact(contact: Contact): VdcContact {
        // Only the seven fields below are set. Any other VdcContact field keeps its value from the
        // no-argument constructor.
        val vdcContact = VdcContact()
        vdcContact.displayName = contact.displayName
        vdcContact.bio = contact.bio
        vdcContact.fullImage = contact.fullImage
        vdcContact.image = contact.image
        vdcContact.title = contact.title
        vdcContact.type = contact.type
        vdcContact.contactDetails = contact.contactDetails
        return vdcContact
    }

    fun copyToClipBoard(mainActivity: MainActivity, text: String) {
        val clipboard = mainActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "text" is the clip's label, and the content is the given plain text.
        val clip = ClipData.newPlainText("text", text)
        clipboard.setPrimaryClip(clip)
    }

    fun isNetworkConnected(mainActivity: MainActivity): Boolean {
        val cn = mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val nf = cn.activeNetworkInfo
        // True whenever an active network exists. No reachability check is made.
        return nf != null
    }

    private fun checkRootMethod1(): Boolean {
        val buildTags = Build.TAGS
        return buildTags != null && buildTags.contains("test-keys")
    }

    private fun checkRootMethod2(): Boolean {
        val paths = arrayOf("/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su")
        for (path in paths) {
            if (File(path).exists()) return true
        }
        return false
    }

    private fun checkRootMethod3(): Boolean {
        var process: Process? = null
        return try {
            process = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
            val `in` = BufferedReader(InputStreamReader(process!!.inputStream))
            `in`.readLine() != null
        } catch (t: Throwable) {
            false
        } finally {
            process?.destroy()
        }
    }

    private fun isRootAvailable(): Boolean {
        val pathDirs = System.getenv("PATH")
        val pathList: List<String> = pathDirs.split(":")
        for (pathDir in pathList) {
            val file: File = File(pathDir, "su")
            if (file.exists()) {
                return true
            }
        }
        return false
    }

    fun setStatusBarColor(mainActivity: MainActivity, color: Int) {
        val window = mainActivity.window
        if (window != null) {
            // The window must draw system bar backgrounds and must not be translucent, or the
            // statusBarColor set below has no effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        // finally change the color
        if (window != null) {
            // color is a color resource id, resolved through the activity's resources.
            window.statusBarColor = mainActivity.resources.getColor(color)
        }
    }

    fun getAnonymousFeedback(briefingId: String): Boolean {
        val anonymousList = SharedPrefsUtils.getInstance()?.anonymousFeedbackList
        // True only when preferences are available, a list is stored, and it contains this
        // briefing id.
        return anonymousList != null && anonymousList.contains(briefingId)
    }

    fun isDeviceRooted(activity: MainActivity): Boolean {
        return false
    }
}
