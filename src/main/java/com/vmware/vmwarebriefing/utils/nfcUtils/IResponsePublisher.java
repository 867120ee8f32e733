package com.vmware.vmwarebriefing.utils.nfcUtils;

import retrofit2.Call;

public interface IResponsePublisher<T extends BaseResponse> {
    /**
     * Success response which brings data back.
     *
     * @param requestType type of request which are fired.
     * @param call        retrofit call object.
     * @param response    callback server response.
     */
    void onSuccess(int requestType, Call call, T response);

    /**
     * Success response for the API call with custom data. For example, few APIs will take two parameter for the callback,
     * callback data & tag.
     *
     * @param requestType type of request which are fired.
     * @param response    callback server response.
     * @param call        retrofit call object.
     * @param tag         user defined callback data.
     */
    void onSuccess(int requestType, String tag, Call call, T response);

    /**
     * Failure callback from server. Success and failure handling
     * are handled separately hence failure callback gets the throwable.
     *
     * @param requestType  type of request which are fired.
     * @param call         retrofit call object.
     * @param throwable    throwable object from failed server call.
     */
    void onError(int requestType, Call call, Throwable throwable);

    /**
     * Called for IBEACON_EVENT requests. macId is the value given to the callback's constructor
     * and may be null.
     */
    void onError(int requestType, Call call, Throwable throwable, String macId);

    /**
     * 401 error handler.
     *
     * @param requestType type of request which are fired.
     * @param call        retrofit call object.
     * @param response    callback server response.
     */
    void onUnauthorised(int requestType, Call call, T response);

}
