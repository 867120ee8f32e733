/*
 * Declares the NFC event contract: a no-argument trigger, and a nested Retrofit interface that
 * POSTs an NfcScanReq body to the engine events endpoint and returns the raw response body.
 */
package com.vmware.vmwarebriefing.utils.createNFCEvent;

import com.vmware.vmwarebriefing.utils.nfcReq.NfcScanReq;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ICreateNFCEvent {

    void createNFCEventAPI();

    public interface ICreateNFCEventAPI {
        @POST("/smie/api/v1/engine/events")
        Call<ResponseBody> createNFCEventAPI(@Body NfcScanReq nfcScanReq);
    }
}
