package com.vmware.vmwarebriefing.utils.events

import com.vmware.vmwarebriefing.common.networks.model.briefingUserDetails.BriefingUserDetailsModel

import retrofit2.Response

/**
 * The raw answer of the briefing user details call; null when the call failed.
 */
class UserDetailsEvent(val response: Response<BriefingUserDetailsModel>?, val isSuccess: Boolean)
