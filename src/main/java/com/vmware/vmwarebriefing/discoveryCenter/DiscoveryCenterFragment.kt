/*
 * Shows the briefing center's location screen: the underlined address, the device's distance to
 * the center in miles, a directions link, and taps that open the campus or center map images.
 * onViewCreated sets up the toolbar, starts a last-known-location lookup, wires every tappable
 * view to one shared click listener, fills the address, requests the image assets and reveals the
 * enabled map rows. A successful location lookup is stored in locationTask, which both
 * setMilesToReach and getDirectionBtnClick read; when it is missing they start a new lookup. A
 * directions tap first needs the fine location permission, then either prompts to turn on GPS or
 * connects a GoogleApiClient and requests updates, which onDestroy removes. The asset response is
 * stored in assetDetails for later map taps, and EventBus registration between onStart and onStop
 * lets an answer to the passcode-expired dialog force a logout.
 */
package com.vmware.vmwarebriefing.discoveryCenter

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.crittercism.app.Crittercism
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.vmware.vmwarebriefing.FlavorSpecific
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.networks.controller.RetrofitController
import com.vmware.vmwarebriefing.common.networks.model.asset.AssetModel
import com.vmware.vmwarebriefing.common.networks.model.configDetails.Data
import com.vmware.vmwarebriefing.commons.ImageViewFragment
import com.vmware.vmwarebriefing.utils.Constants
import com.vmware.vmwarebriefing.utils.MiscUtils
import com.vmware.vmwarebriefing.utils.PermissionUtils
import com.vmware.vmwarebriefing.utils.events.DialogEvents

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.util.Locale

/**
 * DiscoveryCenterFragment fragment
 */
class DiscoveryCenterFragment(
    val data: Data = Data(false, null, null, false, null, null, null, null, null, null, null, null, null, null, null, null, null, null),
    val briefingCenterId: String = ""
) : Fragment() {
    /**
     * Set in onAttach; the many non-null assertions on it assume the fragment is attached to a
     * MainActivity when they run.
     */
    private var mainActivity: MainActivity? = null

    init {
        // The retained instance keeps the constructor's data and briefingCenterId, plus the
        // location state, across configuration changes. An instance the system restores after the
        // process ended gets the empty defaults.
        retainInstance = true
    }

    /**
     * Stays null until the asset call returns a body, and openAsset does nothing while it is null,
     * so map taps made before the response arrive are ignored.
     */
    private var assetDetails: AssetModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts a timing span that onCreateView ends, so it measures from fragment creation to
        // view inflation.
        Crittercism.beginUserFlow("Navigate to Discovery Center Screen Visit")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Crittercism.endUserFlow("Navigate to Discovery Center Screen Visit")
        return inflater.inflate(R.layout.fragment_discovery_center, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        // Runs before any permission check; if a last location is already available, its listener
        // fills in the distance once the view exists.
        getLocationUpdate()
        setListeners()
        setHeader()
        callApiForBriefingAssets()
        setLayout()
    }

    /**
     * Method to get briefing center image assets
     */
    private fun callApiForBriefingAssets() {
        // If the controller or its API is null, the safe-call chain sends no request and
        // assetDetails stays null.
        RetrofitController.getInstance()?.briefingApi?.getAssets(briefingCenterId)
            ?.enqueue(object : Callback<AssetModel> {
                override fun onResponse(
                    call: Call<AssetModel>,
                    response: Response<AssetModel>
                ) {
                    // The callback can arrive after the fragment is detached, when getString and
                    // the activity can no longer be used.
                    if (!isAdded) {
                        return
                    }
                    if (!response.isSuccessful) {
                        // An unauthorised response shows the passcode-expired dialog and stops;
                        // its answer comes back through onDialogEvent.
                        if (response.code() == Constants.ERROR_CODE_UNAUTHORISED) {
                            Log.e(FlavorSpecific.LOG_TAG, "401 error: Unauthorised to use the app")
                            MiscUtils.showDialog(
                                mainActivity!!, 3,
                                getString(R.string.passcode_expired),
                                getString(R.string.passcode_generate_new),
                                getString(R.string.caps_cancel),
                                getString(R.string.okay),
                                false
                            )
                            return
                        } else if (response.code() == Constants.ERROR_CODE_400 || response.code() == Constants.ERROR_CODE_FORBIDDEN) {
                            Log.e(FlavorSpecific.LOG_TAG, "400 error: unable to use the app")
                            mainActivity?.forceLogout()
                            return
                        }
                    }
                    // Other error codes fall through here; Retrofit gives a null body for
                    // unsuccessful responses, so assetDetails keeps its earlier value.
                    if (response.body() != null) {
                        assetDetails = response.body()
                    }
                }

                // Failures are dropped silently, and later map taps then do nothing.
                override fun onFailure(call: Call<AssetModel>, t: Throwable) {
                    if (!isAdded) {
                        return
                    }
                }

            })
    }

    /**
     * Method to setup toolbar
     */
    private fun setupToolbar() {
        // Shows back, hides the hamburger and disables the drawer and bottom bar; nothing in this
        // fragment restores them on exit.
        val ivBack = requireView().findViewById<ImageButton>(R.id.iv_toolbar_back)
        ivBack.visibility = View.VISIBLE
        val tvTitle = requireView().findViewById<TextView>(R.id.tv_toolbar_title)
        tvTitle.text = getString(R.string.navigate)
        val ivHamburger = requireView().findViewById<ImageButton>(R.id.iv_toolbar_hamburger)
        ivHamburger.visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.iv_toolbar_back)
            .setOnClickListener(onClickListener)
        // Raises the toolbar above its sibling views in the layout so they cannot cover it.
        requireView().findViewById<Toolbar>(R.id.layout_toolbar).bringToFront()
        mainActivity?.setDrawerEnabled(false)
        mainActivity?.showBottomNavBar(View.GONE)
    }

    /**
     * Method to set onclick Listener
     */
    private fun setListeners() {
        // All these views share onClickListener, which dispatches on the tapped view's id.
        requireView().findViewById<TextView>(R.id.tv_get_direction).setOnClickListener(
            onClickListener
        )

        requireView().findViewById<TextView>(R.id.tv_address).setOnClickListener(
            onClickListener
        )

        requireView().findViewById<LinearLayout>(R.id.ll_campus_map).setOnClickListener(
            onClickListener
        )

        requireView().findViewById<LinearLayout>(R.id.ll_centre_map).setOnClickListener(
            onClickListener
        )

        requireView().findViewById<LinearLayout>(R.id.ll_centre_tour).setOnClickListener(
            onClickListener
        )


    }

    /**
     * Method to set briefing center address
     */
    private fun setHeader() {
        // A null or blank address leaves the layout's default text. Otherwise the span covers the
        // whole string, for example 0 to 7 for a seven-character address.
        val address = data.briefingCenterAddress
        if (!address.isNullOrBlank()) {
            val content = SpannableString(address)
            content.setSpan(UnderlineSpan(), 0, address.length, 0)
            val tvAddress = requireView().findViewById<TextView>(R.id.tv_address)
            tvAddress.setText(content)
        }
    }

    /**
     * Method to check static data for map and center map visibility
     */
    private fun setLayout() {

        // Rows are only ever made visible here; a false flag leaves the layout's default
        // visibility in place.
        if (data.briefingCampusStaticEnabled!!) {
            val cMap = requireView().findViewById<LinearLayout>(R.id.ll_campus_map)
            cMap.visibility = View.VISIBLE
        }
        if (data.centerMapEnabled!!) {
            val centerMap = requireView().findViewById<LinearLayout>(R.id.ll_centre_map)
            centerMap.visibility = View.VISIBLE
        }
    }

    /**
     * Method to retrieve location and set miles to reach
     */
    internal fun setMilesToReach() {
        try {
            // distanceBetween writes the distance in meters into element 0 of this one-slot array.
            val results = FloatArray(1)
            if (!isAdded) {
                return
            }
            val textView = requireView().findViewById<TextView>(R.id.tv_miles)
            // Once the distance text is set, later location callbacks return here, so the value is
            // written at most once for each view.
            if (textView.text.toString().isNotBlank()) {
                return
            }
            // With no stored successful lookup, control falls through to getLocationUpdate. That
            // lookup calls back here only on a non-null result, so a missing location does not
            // loop.
            if (locationTask != null && locationTask!!.isSuccessful) {
                if (locationTask!!.result != null) {
                    // Without center coordinates the method returns with no text and starts no new
                    // lookup.
                    val coordinates = data.gpsCoordinatesForTheCenter
                    if (coordinates != null) {
                        Location.distanceBetween(
                            locationTask!!.result!!.latitude, locationTask!!.result!!.longitude,
                            coordinates.latitude!!, coordinates.longitude!!,
                            results
                        )
                        val miles = requireView().findViewById<TextView>(R.id.tv_miles)
                        // distance is in meters, shown in miles
                        miles.text = (String.format(
                            Locale.US, "%.1f",
                            (results[0] * 0.000621371192)
                        ).toDouble().toString() + " " +
                                getString(R.string.miles_to_reach_vmware))
                    }
                    return
                }
            }
            getLocationUpdate()
        } catch (exception: NumberFormatException) {
            Log.e(FlavorSpecific.LOG_TAG, "Exception ---> " + exception.stackTrace)
        }
    }

    /**
     * Method to force logout when the expired passcode dialog is answered
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDialogEvent(dialogEvent: DialogEvents) {
        // Delivered on the main thread, and only while registered between onStart and onStop. Both
        // buttons of the passcode-expired dialog log out, and other dialog ids are ignored.
        when (dialogEvent.dialogId) {
            Constants.PASSCODE_EXPIRED -> when (dialogEvent.btnId) {
                DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE ->
                    mainActivity!!.forceLogout()
            }
        }
    }

    //google api client
    internal var mGoogleApiClient: GoogleApiClient? = null
    //fused location client
    internal lateinit var fusedLocationClient: FusedLocationProviderClient
    //location object
    internal lateinit var mLocation: Location
    //interval time to get location update
    private val updateInterval: Long = 2000
    //fastest interval time to get location update
    private val fastestUpdateInterval: Long = 2000
    /**
     * The last successful lastLocation task. Its result is the device position used for both the
     * distance and the directions link.
     */
    private var locationTask: Task<Location?>? = null
    /**
     * Created together with builder in initLocationRequest; checkLocationSettings reads builder,
     * which is still null if that init has not run.
     */
    private var mLocationRequest: LocationRequest? = null
    private var builder: LocationSettingsRequest.Builder? = null

    /**
     * Method to get direction
     */
    private fun getDirectionBtnClick() {
        // Without permission the tap only requests it; onRequestPermissionsResult calls this
        // method again when it is granted.
        if (!PermissionUtils().checkForPermission(
                mainActivity!!,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            PermissionUtils().checkAndHandlePermissionsFromFragment(
                this@DiscoveryCenterFragment,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                PermissionUtils.PERMISSION_REQ_LOCATION
            )
            return
        }
        val service = mainActivity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val enabledGPS = service
            .isProviderEnabled(LocationManager.GPS_PROVIDER)
        // GPS is off on a device that has it, so the tap only prompts to enable location, and the
        // user must tap again afterwards.
        if (!enabledGPS && hasGPSDevice()) {
            enableLoc()
        } else {
            // Created once and reused. connect() is asynchronous, so a tap right after creation
            // can find the client not yet connected, and nothing further happens on that tap.
            if (mGoogleApiClient == null) {
                initGoogleApiClient()
            }
            if (mLocationRequest == null) {
                initLocationRequest()
            }

            if (mGoogleApiClient!!.isConnected) {
                // Each connected tap registers the same listener again; onDestroy removes it.
                LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient!!,
                    mLocationRequest,
                    locationListener
                )
                if (locationTask != null && locationTask!!.isSuccessful) {
                    if (locationTask!!.result != null) {
                        if (data.gpsCoordinatesForTheCenter != null) {
                            // Example: saddr=12.9,77.6&daddr=37.4,-122.1, the device's
                            // latitude,longitude then the center's; ACTION_VIEW hands the link to
                            // whichever app handles it.
                            val uri = Uri.parse(
                                ("http://maps.google.com/maps?" + "saddr=" + locationTask!!.result!!.latitude + ','
                                        + locationTask!!.result!!.longitude +
                                        "&daddr=" + data.gpsCoordinatesForTheCenter!!.latitude + ','
                                        + data.gpsCoordinatesForTheCenter!!.longitude))

                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                        }
                        return
                    }
                }
                // No stored location yet, so this starts a lookup and the user must tap again to
                // get directions.
                getLocationUpdate()
            }
        }

    }

    /**
     * Method to open the static asset with the given name
     */
    private fun openAsset(assetName: String) {
        // Every level of the response may be null, so each is checked before the list is walked.
        if (assetDetails != null && assetDetails!!.data != null &&
            assetDetails!!.data!!.staticAssestsList != null &&
            assetDetails!!.data!!.staticAssestsList!!.isNotEmpty()
        ) {
            for (staticAsset in assetDetails!!.data!!.staticAssestsList!!) {
                val assetUrls = staticAsset!!.assetUrls
                // Names are matched case-insensitively. A match without a non-blank image URL or
                // access token is skipped and the loop goes on, and the first complete match opens
                // and ends it.
                if (staticAsset.assetName.equals(assetName, true) &&
                    assetUrls != null
                ) {
                    val imageUrl = assetUrls.image
                    if (imageUrl != null && imageUrl.isNotBlank()) {
                        val assetUrlAccessToken = assetDetails!!.data!!.assetURLAccessToken
                        if (assetUrlAccessToken != null &&
                            assetUrlAccessToken.isNotBlank()
                        ) {
                            mainActivity?.openFragment(
                                ImageViewFragment(
                                    imageUrl, assetUrlAccessToken, assetName
                                ),
                                true
                            )
                            break
                        }
                    }
                }
            }
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the host activity is not a MainActivity.
        mainActivity = context as MainActivity
    }

    /**
     * Method to listen for location changed
     */
    private val locationListener = object : LocationListener {
        // Reads the fused client's last location rather than the location passed in, then
        // refreshes the distance text if it is still empty.
        override fun onLocationChanged(location: Location?) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(mainActivity!!)
            (fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    mLocation = location
                    setMilesToReach()
                }
            })
        }
    }

    /**
     * Method to get latest device location
     */
    private fun getLocationUpdate() {
        // Replaces the client on each call; a failed or null lookup leaves locationTask as it was
        // and does not touch the distance.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(mainActivity!!)
        fusedLocationClient.lastLocation.addOnCompleteListener { task ->
            if (task.isSuccessful && task.result != null) {
                locationTask = task
                setMilesToReach()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // On grant, the location is refreshed first and the directions flow is retried; a
            // denial does nothing more.
            PermissionUtils.PERMISSION_REQ_LOCATION -> if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLocationUpdate()
                getDirectionBtnClick()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Method to check if the device has GPS feature
     */
    private fun hasGPSDevice(): Boolean {
        // Returns true only when the GPS provider is among all providers, enabled or not.
        val mgr =
            mainActivity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                ?: return false
        val providers = mgr.allProviders ?: return false
        return providers.contains(LocationManager.GPS_PROVIDER)
    }

    /**
     * Method to prompt the user to enable device location
     */
    private fun enableLoc() {
        // The order matters: checkLocationSettings needs the client and builder that the two init
        // calls set.
        initGoogleApiClient()
        initLocationRequest()
        checkLocationSettings()
    }

    /**
     * Method to enable location settings
     */
    private fun checkLocationSettings() {
        val result: PendingResult<LocationSettingsResult> = LocationServices
            .SettingsApi
            .checkLocationSettings(mGoogleApiClient, builder?.build())
        result.setResultCallback {
            val status = it.status
            // Only RESOLUTION_REQUIRED is acted on, by showing the system settings dialog, whose
            // outcome goes to the activity under request code 105; every other status is ignored.
            if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                try {
                    status.startResolutionForResult(
                        mainActivity,
                        105
                    )
                } catch (e: IntentSender.SendIntentException) {
                    Log.e(FlavorSpecific.LOG_TAG, "exception - ${e.printStackTrace()}")
                }
            }
        }
    }

    /**
     * Method to init Google API client
     */
    private fun initGoogleApiClient() {
        // When connected, the client reads the last location into mLocation and refreshes the
        // distance; a suspension reconnects, and a connection failure is only logged.
        mGoogleApiClient = GoogleApiClient.Builder(mainActivity!!)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {

                override fun onConnected(extras: Bundle?) {
                    fusedLocationClient =
                        LocationServices.getFusedLocationProviderClient(mainActivity!!)
                    fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                        if (location != null) {
                            mLocation = location
                            setMilesToReach()
                        }
                    }
                }

                override fun onConnectionSuspended(flag: Int) {
                    mGoogleApiClient?.connect()
                }
            })
            .addOnConnectionFailedListener { result ->
                Log.d("Location error", "Location error " + result.errorCode)
            }.build()
        mGoogleApiClient?.connect()
    }

    /**
     * Method to init location request
     */
    private fun initLocationRequest() {
        // Asks for high-accuracy updates every 2 seconds. setAlwaysShow makes the settings check
        // always offer its dialog when resolution is needed.
        mLocationRequest = LocationRequest.create()
        mLocationRequest?.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationRequest?.interval = updateInterval
        mLocationRequest?.fastestInterval = fastestUpdateInterval
        builder = LocationSettingsRequest.Builder()
            .addLocationRequest(mLocationRequest!!)
        builder?.setAlwaysShow(true)

    }

    private val onClickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.tv_get_direction -> {
                getDirectionBtnClick()
            }
            R.id.iv_toolbar_back -> {
                mainActivity!!.onBackPressed()
            }
            R.id.tv_address -> {
                // Copies the center as "latitude,longitude", then confirms with a bottom sheet.
                MiscUtils.copyToClipBoard(
                    mainActivity!!,
                    data.gpsCoordinatesForTheCenter?.latitude.toString() + "," +
                            data.gpsCoordinatesForTheCenter?.longitude.toString()
                )
                val view = mainActivity?.layoutInflater?.inflate(R.layout.dialog_location_copied, null)
                val materialBottomSheet =
                    BottomSheetDialog(mainActivity!!, R.style.BottomSheetDialog)
                // Zero dim keeps the screen behind the sheet undimmed; the Handler posts the
                // dismiss to the main looper 1000 ms later.
                materialBottomSheet.window.setDimAmount(0f)
                materialBottomSheet.setContentView(view)
                materialBottomSheet.show()
                Handler().postDelayed({ materialBottomSheet.dismiss() }, 1000)
            }
            // Both map rows go through openAsset with their asset name, so they open nothing until
            // assetDetails has loaded.
            R.id.ll_centre_map -> {
                openAsset(Constants.VBC_CENTER_MAP)
            }
            R.id.ll_campus_map -> {
                openAsset(Constants.VBC_CAMPUS_MAP)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        //register bus
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Location updates started by a direction tap run while the screen is kept, and end with it.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Updates are removed only from a connected client, and the client is disconnected either
        // way.
        if (mGoogleApiClient?.isConnected == true) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient!!, locationListener)
        }
        mGoogleApiClient?.disconnect()
    }

}
