/*
 * Keeps one process-wide ApiManager that owns a ResponsePublisher, where callers add and remove
 * response observers. Each createNFCEvent call builds a fresh Retrofit instance from the given
 * event URL, app id, tenant id and service token. It then passes that instance, the scan request
 * and the same publisher to CreateNFCEvent and starts the request, so observers need to be
 * registered before requests are fired.
 */
package com.vmware.vmwarebriefing.utils.manager;

import android.content.Context;
import android.util.Log;

import com.vmware.vmwarebriefing.utils.client.RetrofitClient;
import com.vmware.vmwarebriefing.utils.createNFCEvent.CreateNFCEvent;
import com.vmware.vmwarebriefing.utils.nfcReq.NfcScanReq;
import com.vmware.vmwarebriefing.utils.nfcUtils.IResponsePublisher;
import com.vmware.vmwarebriefing.utils.nfcUtils.ResponsePublisher;

import retrofit2.Retrofit;

public class ApiManager implements IApiManager {

    /**
     * Shared instance, null until getInstance or init first runs.
     */
    private static ApiManager mIntance = null;

    private final ResponsePublisher mResponsePublisher;

    private Context mContext = null;

    private String mBaseUrl;

    private ApiManager(Context context) {
        this.mContext = context;
        this.mResponsePublisher = new ResponsePublisher<>();
    }

    /**
     * Creates the instance lazily on the first call and logs under the ApiManager tag when it
     * does; later calls ignore the context argument and return the existing instance.
     */
    public static ApiManager getInstance(Context context) {
        if (null == mIntance) {
            Log.e("ApiManager","InitializationException");
            mIntance = new ApiManager(context);
        }
        return mIntance;
    }

    /**
     * Replaces any existing instance unconditionally, so observers registered on the previous
     * instance's publisher are not carried over to the new one.
     */
    public static void init(Context context) {
        mIntance = new ApiManager(context);
    }

    @Override
    public void setBaseUrl(String baseUrl) {
        this.mBaseUrl = baseUrl;
    }

    @Override
    public void registerResponseObserver(IResponsePublisher iResponsePublisher) {
        mResponsePublisher.registerResponsePublisher(iResponsePublisher);
    }

    @Override
    public void unregisterResponseObserver(IResponsePublisher iResponsePublisher) {
        mResponsePublisher.unregisterResponsePublisher(iResponsePublisher);
    }

    @Override
    public void unregisterAllResponseObserver() {
        mResponsePublisher.unregisterAllResponsePublisher();
    }

    /**
     * A new Retrofit is built on every call, so each request can target a different URL and
     * credentials.
     */
    private Retrofit getRetrofitInstance(String eventUrl, String appId,
                                         String tenantId, String serviceToken) {
        return new RetrofitClient.Builder().buildRequest(eventUrl, appId, tenantId, serviceToken);
    }

    @Override
    public void createNFCEvent(NfcScanReq nfcScanReq, String eventUrl, String appId,
                               String tenantId, String serviceToken) {
        CreateNFCEvent.Companion.getInstance(getRetrofitInstance(eventUrl, appId,
                tenantId, serviceToken), nfcScanReq, mResponsePublisher).createNFCEventAPI();
    }
}
