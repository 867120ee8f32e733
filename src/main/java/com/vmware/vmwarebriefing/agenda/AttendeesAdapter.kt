package com.vmware.vmwarebriefing.agenda

import android.content.Context
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.vmware.vmwarebriefing.R
import com.vmware.vmwarebriefing.common.networks.model.agenda.ExternalAttendee
import com.vmware.vmwarebriefing.utils.MiscUtils

class AttendeesAdapter(private val attendeeList: ArrayList<ExternalAttendee>, val context: Context?) :
    BaseQuickAdapter<ExternalAttendee, BaseViewHolder>
        (R.layout.item_agenda_attendee, attendeeList) {

    /**
     * Each row shows the attendee's initials and full name. A null displayName empties both views,
     * so a recycled row does not keep the text it was last bound with.
     */
    override fun convert(baseViewHolder: BaseViewHolder, item: ExternalAttendee) {
        baseViewHolder.setText(R.id.tv_profile, item.displayName?.let { MiscUtils.getInitials(it) } ?: "")
        baseViewHolder.setText(R.id.tv_attendee_name, item.displayName ?: "")
    }
}
