package com.vmware.vmwarebriefing.utils.nfcUtils;

import java.util.LinkedHashSet;
import java.util.Set;

public class NFCUtils {

    /**
     * Listeners told about each scan. A set, so a listener added again on every scan is told once.
     */
    public static final Set<NFCDataListener> listenersList = new LinkedHashSet<>();
}
