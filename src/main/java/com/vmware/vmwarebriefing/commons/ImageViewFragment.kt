package com.vmware.vmwarebriefing.commons

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.utils.Constants
import com.vmware.vmwarebriefing.utils.MiscUtils
import com.vmware.vmwarebriefing.utils.widget.PinchZoomImageView

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Shows one image full screen, zoomable. The image is fetched with the given token as bearer,
 * off the main thread.
 */
class ImageViewFragment(
    private var imageUrl: String,
    private var accessToken: String,
    private var title: String
) : Fragment() {

    private var mainActivity: MainActivity? = null

    init {
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_image_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.setDrawerEnabled(false)
        mainActivity?.showBottomNavBar(View.GONE)
        view.findViewById<ImageButton>(R.id.iv_toolbar_back).visibility = View.VISIBLE
        view.findViewById<ImageButton>(R.id.iv_toolbar_hamburger).visibility = View.GONE
        view.findViewById<TextView>(R.id.tv_toolbar_title).text = title
        view.findViewById<ImageButton>(R.id.iv_toolbar_back).setOnClickListener { mainActivity?.onBackPressed() }

        if (!MiscUtils.isNetworkConnected(mainActivity!!)) {
            MiscUtils.showDialog(mainActivity!!, Constants.NO_NETWORK,
                getString(R.string.no_network_connection_error_title),
                getString(R.string.no_network_connection_error_message),
                getString(R.string.ok), null, false)
            view.findViewById<ProgressBar>(R.id.pb_image_view).visibility = View.GONE
            return
        }
        Thread {
            val bitmap = try {
                val request = Request.Builder().url(imageUrl)
                    .header("Authorization", "Bearer $accessToken").build()
                OkHttpClient().newCall(request).execute().use { response ->
                    if (response.isSuccessful) BitmapFactory.decodeStream(response.body()?.byteStream()) else null
                }
            } catch (e: Exception) {
                null
            }
            mainActivity?.runOnUiThread {
                val fragmentView = this.view ?: return@runOnUiThread
                fragmentView.findViewById<ProgressBar>(R.id.pb_image_view).visibility = View.GONE
                if (bitmap != null) {
                    fragmentView.findViewById<PinchZoomImageView>(R.id.iv_image_view).setImageBitmap(bitmap)
                } else {
                    MiscUtils.showDialog(mainActivity!!, Constants.API_FAILURE, getString(R.string.oops),
                        getString(R.string.something_went_wrong_please_try_again_later), getString(R.string.ok), null, false)
                }
            }
        }.start()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mainActivity = context as MainActivity
    }
}
