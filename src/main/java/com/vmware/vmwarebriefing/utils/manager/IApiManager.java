/*
 * Contract for ApiManager: observer registration plus createNFCEvent, which returns nothing, so
 * callers must register an observer to see the request's outcome.
 */
package com.vmware.vmwarebriefing.utils.manager;

import com.vmware.vmwarebriefing.utils.nfcReq.NfcScanReq;
import com.vmware.vmwarebriefing.utils.nfcUtils.IResponsePublisher;

public interface IApiManager {
    void registerResponseObserver(IResponsePublisher iResponsePublisher);

    void unregisterResponseObserver(IResponsePublisher iResponsePublisher);

    void unregisterAllResponseObserver();

    void setBaseUrl(String url);

    void createNFCEvent(NfcScanReq nfcScanReq, String eventUrl, String appId,
                        String tenantId, String serviceToken);
}
