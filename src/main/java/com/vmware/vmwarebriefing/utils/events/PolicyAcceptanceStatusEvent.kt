package com.vmware.vmwarebriefing.utils.events

import com.vmware.vmwarebriefing.common.networks.model.PolicyAcceptanceModel

/**
 * Whether the user behind a token has already accepted the policy. The requester names the screen
 * that asked; a failed call comes as accepted = false with a null response.
 */
class PolicyAcceptanceStatusEvent(val requester: String, val response: PolicyAcceptanceModel?, val accepted: Boolean)
