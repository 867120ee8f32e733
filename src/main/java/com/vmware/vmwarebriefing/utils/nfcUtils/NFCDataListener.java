package com.vmware.vmwarebriefing.utils.nfcUtils;

import android.nfc.Tag;

/**
 * Told about a scanned tag, a tag that could not be read, and the gateway's answer.
 */
public interface NFCDataListener {

    void detectedSensorUData(Tag tag);

    void errorInSensorDetection(String error, int errorCode);

    void responseForSensorData(BaseResponse nfcScanResponse);
}
