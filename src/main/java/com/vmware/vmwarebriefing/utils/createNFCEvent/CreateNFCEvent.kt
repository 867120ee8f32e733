package com.vmware.vmwarebriefing.utils.createNFCEvent

import com.vmware.vmwarebriefing.utils.nfcReq.NfcScanReq
import com.vmware.vmwarebriefing.utils.nfcUtils.AbstractCallback
import com.vmware.vmwarebriefing.utils.nfcUtils.IResponsePublisher
import com.vmware.vmwarebriefing.utils.nfcUtils.RequestTypes

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit

/**
 * This class provides the implementation for NFC Event API
 * */
class CreateNFCEvent : ICreateNFCEvent {
    private var mNfcScanReq: NfcScanReq? = null

    private var createNFCEventApi: ICreateNFCEvent.ICreateNFCEventAPI? = null
    private var mPublisher: IResponsePublisher<*>? = null

    companion object {
        /**
         * Creates the API instance from the given retrofit object and returns this object
         *
         * @param retrofit retrofit object
         * @return CreateNFCEvent object to call the API
         */
        fun getInstance(
            retrofit: Retrofit,
            nfcScanReq: NfcScanReq,
            publisher: IResponsePublisher<*>
        ): CreateNFCEvent {
            // Each call yields a fresh instance with its own request and publisher.
            return CreateNFCEvent().apply {
                this.mPublisher = publisher
                createNFCEventApi = retrofit.create(ICreateNFCEvent.ICreateNFCEventAPI::class.java)
                mNfcScanReq = nfcScanReq
            }
        }
    }

    /**
     * Calls the API
     *
     */
    override fun createNFCEventAPI() {
        // Without getInstance the API is null and the call is skipped with no result published.
        if (createNFCEventApi != null) {
            val call: Call<ResponseBody> = createNFCEventApi!!.createNFCEventAPI(mNfcScanReq)
            // enqueue runs the request asynchronously; the result reaches the publisher through
            // AbstractCallback.
            call.enqueue(AbstractCallback<ResponseBody>(RequestTypes.CREATE_NFC_EVENT, mPublisher) as Callback<ResponseBody>)
        }
    }
}
