package com.vmware.vmwarebriefing.utils.nfcReq

/**
 * Body of the NFC event sent to the gateway. Jackson maps the fields, so their names are the JSON
 * keys: the lock code read from the tag, the tag UID ("AA:BB:…") and the device's ANDROID_ID.
 */
class NfcScanReq(val lockCode: String, val macId: String, val androidId: String?)
