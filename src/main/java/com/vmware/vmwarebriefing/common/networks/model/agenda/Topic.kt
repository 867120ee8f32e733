/*
 * Holds one agenda topic's description, which Gson reads from the JSON key "description".
 */
package com.vmware.vmwarebriefing.common.networks.model.agenda

import com.google.gson.annotations.SerializedName

data class Topic(
	@SerializedName("description")
	val description: String?)
