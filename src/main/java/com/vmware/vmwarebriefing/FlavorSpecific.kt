package com.vmware.vmwarebriefing

/**
 * Values that differ per build flavour. LOG_TAG is the tag every log line of the app is written under.
 */
object FlavorSpecific {
    const val LOG_TAG = "VmwareBriefing"
}
