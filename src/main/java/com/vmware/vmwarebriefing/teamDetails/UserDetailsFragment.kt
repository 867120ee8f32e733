/*
 * Shows a horizontal, snapping carousel of contacts with the chosen person centred, and below it
 * the centred contact's header, contact rows and bio. onViewCreated pads the list with two
 * placeholders at each end and swaps the selected contact into index 2, the first real slot. It
 * then fills the screen and centres that slot. Later, when scrolling comes to rest or an image is
 * tapped, setHeaders, setDetails and setPostion run again for the new position. Taps on contact
 * rows go by the type stored in each row's tag. A phone tap passes through a permission check, a
 * confirmation dialog and an EventBus event, and that event arrives only between onStart and
 * onStop.
 */
package com.vmware.vmwarebriefing.teamDetails

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.crittercism.app.Crittercism
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.activity.MainActivity
import com.vmware.vmwarebriefing.common.networks.model.briefingItem.VdcContact
import com.vmware.vmwarebriefing.utils.Constants
import com.vmware.vmwarebriefing.utils.MiscUtils
import com.vmware.vmwarebriefing.utils.PermissionUtils
import com.vmware.vmwarebriefing.utils.events.DialogEvents

import java.util.Collections

import kotlinx.android.synthetic.main.fragment_team_details.*

import kotlin.math.max
import kotlin.math.min

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Inside the property initializers, contactList means the constructor parameter. So contactList
 * becomes a copy of the caller's list, while responseList points at the caller's own list.
 */
class UserDetailsFragment(
	contactList: ArrayList<VdcContact>?,
	selectedUser: String,
) : Fragment() {
	
	private var mainActivity: MainActivity? = null
	/**
	 * Padded list that backs the adapter, with two placeholders before and two after the real
	 * contacts; it is rebuilt from responseList on every onViewCreated.
	 */
	var contactList: ArrayList<VdcContact>? = ArrayList(contactList)
	/**
	 * Unpadded contacts, used to rebuild contactList and to look up the selected user's index.
	 */
	var responseList: ArrayList<VdcContact>? = contactList
	var selectedUser: String? = selectedUser
	var snapHelper: LinearSnapHelper? = null
	var layoutManager: CenterLayoutManager? = null
	
	init {
		// Keeps this instance, and the lists passed to the constructor, across configuration
		// changes instead of creating a new fragment.
		retainInstance = true
	}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The user flow starts at creation and ends in onCreateView, so it times the span up to
		// view inflation.
		Crittercism.beginUserFlow("Briefing Team Details Screen Visit")
	}
	
	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		Crittercism.endUserFlow("Briefing Team Details Screen Visit")
		return inflater.inflate(R.layout.fragment_team_details, container, false)
	}
	
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		setupToolbar()
		// mainActivity is set in onAttach, which runs before onViewCreated, so these calls reach
		// the activity.
		mainActivity?.setDrawerEnabled(false)
		mainActivity?.showBottomNavBar(View.GONE)
		
		snapHelper = object : LinearSnapHelper() {
			override fun findTargetSnapPosition(
				layoutManager: RecyclerView.LayoutManager?,
				velocityX: Int,
				velocityY: Int
			): Int {
				// Fling speed is ignored and only its sign counts, so each fling moves exactly one
				// item: centred at 4, velocityX -120 gives 3, and any non-negative velocity gives
				// 5.
				val centerView = findSnapView(layoutManager!!) ?: return RecyclerView.NO_POSITION
				val position = layoutManager.getPosition(centerView)
				var targetPosition = -1
				if (layoutManager.canScrollHorizontally()) {
					targetPosition = if (velocityX < 0) {
						position - 1
					} else {
						position + 1
					}
				}
				if (layoutManager.canScrollVertically()) {
					targetPosition = if (velocityY < 0) {
						position - 1
					} else {
						position + 1
					}
				}
				// The target is clamped to the real contacts, so no placeholder is centered. With 5
				// contacts plus 4 placeholders, lastItem is 6, so a fling from 6 stays at 6.
				val lastItem = layoutManager.itemCount - 3
				// The lower bound of 2 keeps the leading placeholders off centre: a leftward fling
				// from 2 gives 1, which is clamped back to 2.
				targetPosition = min(lastItem, max(targetPosition, 2))
				return targetPosition
			}
		}
		
		// placeholder items on both ends so the first and last contacts can be centered; a
		// recreated view starts again from a fresh copy of the caller's list
		contactList = ArrayList(responseList!!)
		// Needs at least one contact, since [0] is read. The second insert copies the placeholder
		// just added, and the two appends also copy the leading placeholder.
		contactList!!.add(0, contactList!![0].copy(image = "ignore"))
		contactList!!.add(0, contactList!![0].copy(image = "ignore"))
		contactList!!.add(contactList!!.size, contactList!![0].copy(image = "ignore"))
		contactList!!.add(contactList!!.size, contactList!![0].copy(image = "ignore"))
		
		// Horizontal layout with the snap helper attached, so a fling ends with one item centred.
		layoutManager = CenterLayoutManager(mainActivity!!)
		layoutManager?.orientation = RecyclerView.HORIZONTAL
		rcyList.layoutManager = layoutManager
		snapHelper?.attachToRecyclerView(rcyList)
		
		val userDetailsHeaderViewAdapter = UserDetailsHeaderViewAdapter(
			mainActivity,
			contactList,
			onClickListener
		)
		rcyList.adapter = userDetailsHeaderViewAdapter
		// Once scrolling is idle, the snapped view's adapter position picks which contact's header
		// and details are shown.
		rcyList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
				super.onScrollStateChanged(recyclerView, newState)
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					val centerView = snapHelper?.findSnapView(layoutManager)
					val pos: Int? =
						if (centerView != null)
							layoutManager?.getPosition(centerView)
						else null
					Log.e("Snapped Item Position:", "$pos")
					setHeaders(pos)
					setDetails(pos)
				}
			}
		})
		
		if (contactList == null) {
			return
		}
		var index = 0
		// Finds the first contact whose displayName equals selectedUser. If none matches, index
		// stays 0 and the first contact is shown.
		for (contact in responseList!!) {
			if (contact.displayName.equals(selectedUser) && responseList?.indexOf(contact) != null) {
				index = responseList?.indexOf(contact)!!
				break
			}
		}
		
		
		// Padded positions are offset by 2. A selected contact at index 3 sits at 5 and is swapped
		// into slot 2, and the first contact takes its old place.
		Collections.swap(contactList, 2, index + 2)
		
		setHeaders(2)
		setDetails(2)
		setPostion(2, layoutManager!!, snapHelper!!)
		
	}
	
	/** function to set position centrally
	 * @param position: position of view to be centered
	 * @param centerLayoutManager: object of layout manager that will center the view
	 * @param snapHelper: object of snaphelper to handle scrolling to nearest view
	 */
	private fun setPostion(
		position: Int,
		centerLayoutManager: CenterLayoutManager,
		snapHelper: LinearSnapHelper
	) {
		// scrollToPosition only brings the item into the layout. The posted runnable runs after
		// layout, so the view can be found, and then it is shifted by the snap helper's distance
		// so it ends up centred.
		rcyList.scrollToPosition(position)
		rcyList.post(object : Runnable {
			override fun run() {
				val target = centerLayoutManager.findViewByPosition(position)
				if (target == null) {
					Log.e("###", "Cant find target View for initial Snap")
					return
				}
				// The result is [dx, dy], the offset from the view's centre to the list's centre;
				// when both are 0 the item is already centred.
				val snapDistance = snapHelper.calculateDistanceToFinalSnap(centerLayoutManager, target)
				val distanceX = snapDistance?.get(0)!!
				val distanceY = snapDistance[1]
				if (distanceX == 0 && distanceY == 0) {
					return
				}
				rcyList.scrollBy(distanceX, distanceY)
			}
		})
	}
	
	/**
	 *  @param pos: set details for current item in recyclerview
	 */
	private fun setDetails(pos: Int?) {
		contactList?.let { list ->
			val contact = list[pos!!]
			var hasContactRow = false
			// Clears the rows of the previously centred contact, because this runs on every snap
			// and tap.
			ll_user_details_contacts.removeAllViews()
			tv_user_details_show_more.setOnClickListener(onClickListener)
			if (contact.contactDetails != null && contact.contactDetails!!.isNotEmpty()) {
				ll_user_details_parent.visibility = View.VISIBLE
				for (detail in contact.contactDetails!!) {
					val view = LayoutInflater.from(mainActivity)
						.inflate(R.layout.layout_contact_details, null)
					// Only details with a title get a row. A type matching none of the four
					// branches still adds a row with the layout's default text and icon, but it
					// does not set hasContactRow.
					if (!detail.title.isNullOrEmpty()) {
						when {
							getString(R.string.email).equals(detail.type, true) -> {
								view.findViewById<TextView>(R.id.tv_contact_details)
									.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.ic_user_mail, 0, 0, 0
									)
								view.findViewById<TextView>(R.id.tv_contact_details).text =
									detail.title
								hasContactRow = true
							}
							getString(R.string.phone_number).equals(detail.type, true) -> {
								view.findViewById<TextView>(R.id.tv_contact_details)
									.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.ic_user_phone, 0, 0, 0
									)
								view.findViewById<TextView>(R.id.tv_contact_details).text =
									detail.title
								hasContactRow = true
							}
							getString(R.string.linkedin).equals(detail.type, true) -> {
								view.findViewById<TextView>(R.id.tv_contact_details)
									.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.ic_user_linked_in, 0, 0, 0
									)
								view.findViewById<TextView>(R.id.tv_contact_details).text =
									getString(R.string.view_linkedin_profile)
								hasContactRow = true
							}
							getString(R.string.twitter).equals(detail.type, true) -> {
								view.findViewById<TextView>(R.id.tv_contact_details)
									.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.ic_user_twitter, 0, 0, 0
									)
								view.findViewById<TextView>(R.id.tv_contact_details).text =
									getString(R.string.view_twitter_profile)
								hasContactRow = true
							}
						}
						
						// The click listener reads these tags back: the type picks the action and
						// the title is the address, number or URL. For LinkedIn and Twitter the
						// row shows a fixed label while the tag keeps the URL.
						view.findViewById<TextView>(R.id.tv_contact_details)
							.setTag(R.string.bundle_tag_name, detail.type)
						view.findViewById<TextView>(R.id.tv_contact_details)
							.setTag(R.string.tag_link, detail.title)
						view.findViewById<TextView>(R.id.tv_contact_details)
							.setOnClickListener(onClickListener)
						ll_user_details_contacts.addView(view)
					}
				}
			} else {
				ll_user_details_parent.visibility = View.GONE
			}
			
			if (!contact.bio.isNullOrEmpty()) {
				ll_user_details_bio.visibility = View.VISIBLE
				// The bio starts collapsed to 4 lines, ending in an ellipsis.
				tv_user_details_bio.maxLines = 4
				tv_user_details_bio.ellipsize = TextUtils.TruncateAt.END
				tv_user_details_bio.text = contact.bio
				// With contact rows present, "show more" appears only if the last visible line is
				// ellipsized. That can only be measured after layout, so a global layout listener
				// checks once and then removes itself.
				if (hasContactRow) {
					val vto = tv_user_details_bio.viewTreeObserver
					vto.addOnGlobalLayoutListener(object :
						ViewTreeObserver.OnGlobalLayoutListener {
						override fun onGlobalLayout() {
							val lineCount = tv_user_details_bio.layout?.lineCount
							if (lineCount != null && lineCount > 0) {
								if (tv_user_details_bio.layout.getEllipsisCount(lineCount - 1) > 0) {
									tv_user_details_show_more.visibility = View.VISIBLE
								}
							}
							tv_user_details_bio.viewTreeObserver.removeOnGlobalLayoutListener(this)
						}
					})
				} else {
					// Without contact rows, the full bio is shown and the toggle is hidden, though
					// it still takes up its space.
					tv_user_details_show_more.visibility = View.INVISIBLE
					tv_user_details_bio.maxLines = Integer.MAX_VALUE
				}
			} else {
				// The text is cleared as well, so a later layout check cannot measure an earlier
				// contact's bio.
				ll_user_details_bio.visibility = View.GONE
				tv_user_details_bio.text = ""
			}
		}
	}
	
	/**
	 *  @param pos: set headers for current item in recyclerview
	 */
	private fun setHeaders(pos: Int?) {
		contactList?.let {
			val contact = it[pos!!]
			tv_user_header_name.text = contact.displayName
			// Type is shown upper-cased, or as empty text when null or empty.
			tv_user_header_post.text =
				if (contact.type.isNullOrEmpty()) "" else contact.type?.toUpperCase()
			if (contact.title.isNullOrEmpty()) {
				tv_user_header_desg.text = "NA"
			} else {
				tv_user_header_desg.text = contact.title
			}
			// Company is shown only when it is non-blank and does not contain "Vmware" in any
			// letter case. It is then formatted through the R.string.comma format string.
			val company = if (contact.company != null && contact.company!!.isNotBlank() &&
				!contact.company!!.contains("Vmware", ignoreCase = true)
			) contact.company else null
			if (company != null) {
				tv_user_header_cmp.text =
					String.format(mainActivity?.getString(R.string.comma).toString(), company)
			} else {
				tv_user_header_cmp.text = ""
			}
		}
	}
	
	/**
	 * Toolbar shows a back arrow that calls the activity's onBackPressed, and hides the hamburger.
	 */
	private fun setupToolbar() {
		iv_toolbar_back.visibility = View.VISIBLE
		tv_toolbar_title.text = getString(R.string.briefing_team)
		iv_toolbar_hamburger.visibility = View.GONE
		iv_toolbar_back.setOnClickListener(onClickListener)
	}
	
	override fun onStart() {
		super.onStart()
		// Registered only while started, so a dialog result that arrives while the fragment is
		// stopped is not delivered here.
		EventBus.getDefault().register(this)
	}
	
	override fun onStop() {
		super.onStop()
		EventBus.getDefault().unregister(this)
	}
	
	override fun onAttach(context: Context) {
		super.onAttach(context)
		// The host must be a MainActivity, or this cast throws a ClassCastException.
		mainActivity = context as MainActivity
	}
	
	/**
	 * A single listener serves the carousel images, contact rows, back arrow and bio toggle, and
	 * acts according to the clicked view's id.
	 */
	private val onClickListener = View.OnClickListener { v: View ->
		when (v.id) {
			R.id.iv_vf_user_details_image, R.id.tv_vf_user_details_initials -> {
				// Tapping an image selects the position stored in its tag: the header and details
				// change at once, and then that item is scrolled to the centre.
				if (v.getTag(R.string.tag_position) != null) {
					val pos = v.getTag(R.string.tag_position) as Int
					setHeaders(pos)
					setDetails(pos)
					setPostion(pos, layoutManager!!, snapHelper!!)
				}
			}
			
			R.id.tv_contact_details -> {
				if (v.getTag(R.string.bundle_tag_name) != null) {
					val type = v.getTag(R.string.bundle_tag_name) as String
					if (getString(R.string.email).equals(type, true)) {
						if (v.getTag(R.string.tag_link) != null) {
							// Opens a chooser for a send intent addressed to the row's email, with
							// a preset subject and greeting.
							val intent = Intent(Intent.ACTION_SEND)
							intent.type = "plain/text"
							intent.putExtra(
								Intent.EXTRA_EMAIL,
								arrayOf(v.getTag(R.string.tag_link) as String)
							)
							intent.putExtra(
								Intent.EXTRA_SUBJECT,
								getString(R.string.vmware_day_of_briefing)
							)
							intent.putExtra(Intent.EXTRA_TEXT, "Hello Briefing Team,")
							startActivity(Intent.createChooser(intent, "Send mail..."))
						}
						
					} else if (getString(R.string.phone_number).equals(type, true)) {
						if (v.getTag(R.string.tag_link) != null) {
							// Kept in a field because the call happens later, after the permission
							// result or the confirmation dialog.
							phNo = v.getTag(R.string.tag_link) as String
							if (!phNo.isNullOrBlank()) {
								callUser()
							}
						}
					} else if (getString(R.string.linkedin).equals(type, true)) {
						if (v.getTag(R.string.tag_link) != null) {
							val url = v.getTag(R.string.tag_link) as String
							val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
							startActivity(i)
						}
					} else if (getString(R.string.twitter).equals(type, true)) {
						if (v.getTag(R.string.tag_link) != null) {
							val url = v.getTag(R.string.tag_link) as String
							val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
							startActivity(i)
						}
					}
				}
			}
			
			R.id.iv_toolbar_back -> {
				mainActivity!!.onBackPressed()
			}
			R.id.tv_user_details_show_more -> {
				// Collapses when the label reads "show less". Otherwise it expands only if the
				// last line is still ellipsized, and then relabels the toggle and re-lays out the
				// bio section.
				if (tv_user_details_show_more.text == getString(R.string.show_less)) {
					tv_user_details_show_more.text = getString(R.string.show_more)
					tv_user_details_bio.maxLines = 4
				} else {
					val layout = tv_user_details_bio.layout
					if (layout != null && layout.getEllipsisCount(layout.lineCount - 1) > 0) {
						tv_user_details_bio.maxLines = Integer.MAX_VALUE
						tv_user_details_show_more.text = getString(R.string.show_less)
						ll_user_details_bio.requestLayout()
						ll_user_details_bio.invalidate()
					}
					
				}
			}
		}
	}
	
	/**
	 * Number from the last tapped phone row, read when the confirmation dialog reports back.
	 */
	var phNo: String? = null
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onDialogEvent(dialogEvents: DialogEvents) {
		// A call starts only when the CALL_CONFIRM dialog reports its negative button. ACTION_CALL
		// dials straight away, so it depends on the CALL_PHONE permission that callUser checks.
		if (dialogEvents.dialogId == Constants.CALL_CONFIRM && dialogEvents.btnId == DialogInterface.BUTTON_NEGATIVE) {
			startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$phNo")))
		}
	}
	
	/**
	 * With permission granted, a confirmation dialog is shown. Without it, a request is made with
	 * code PERMISSION_REQ_CALL_PHONE, and onRequestPermissionsResult calls back here when it is granted.
	 */
	private fun callUser() {
		if (PermissionUtils().checkForPermission(
				mainActivity!!,
				Manifest.permission.CALL_PHONE
			)
		) {
			MiscUtils.showDialog(
				mainActivity!!,
				Constants.CALL_CONFIRM,
				phNo,
				"",
				getString(R.string.cancel),
				getString(R.string.call),
				false
			)
		} else {
			PermissionUtils().checkAndHandlePermissionsFromFragment(
				this,
				arrayOf(Manifest.permission.CALL_PHONE),
				PermissionUtils.PERMISSION_REQ_CALL_PHONE
			)
		}
	}
	
	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<out String>,
		grantResults: IntArray,
	) {
		when (requestCode) {
			PermissionUtils.PERMISSION_REQ_CALL_PHONE -> {
				// Only one permission is requested, so only the first result is checked; if it is
				// denied, nothing happens.
				if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					callUser()
				}
				return
			}
			else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		}
	}
}
