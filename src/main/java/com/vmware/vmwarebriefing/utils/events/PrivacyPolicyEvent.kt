package com.vmware.vmwarebriefing.utils.events

import com.vmware.vmwarebriefing.common.networks.model.PrivacyPolicyModel

/**
 * Result of sending the user's policy decision. A null response means it was not saved.
 */
class PrivacyPolicyEvent(val requester: String, val response: PrivacyPolicyModel?, val userAccepted: Boolean)
