/*
 * Integer request-type constants 0 through 4 with a source-retained IntDef, so lint can check
 * arguments marked @RequestTypes.Interface; IBEACON_EVENT makes AbstractCallback use its macId
 * callbacks.
 */
package com.vmware.vmwarebriefing.utils.nfcUtils;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RequestTypes {
    public static final int NONE = 0;
    public static final int CREATE_NFC_EVENT = 1;
    public static final int CREATE_QR_CODE_EVENT = 2;
    public static final int CREATE_GEOFENCE_EVENT = 3;

    public static final int IBEACON_EVENT = 4;

    @IntDef({NONE, CREATE_NFC_EVENT, CREATE_QR_CODE_EVENT, CREATE_GEOFENCE_EVENT, IBEACON_EVENT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Interface {
    }
}
