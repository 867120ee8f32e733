package com.vmware.vmwarebriefing.utils.events

/**
 * Tells the dashboard whether its NFC button should show.
 */
class NfcEvent(val showNfcFabButton: Boolean)
