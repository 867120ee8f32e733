package com.vmware.vmwarebriefing.utils.events

import com.vmware.vmwarebriefing.common.networks.model.agenda.BriefingData

/**
 * Posted when a briefing is picked in the dashboard's briefing list.
 */
class BriefingItemClickEvent(val briefingData: BriefingData)
