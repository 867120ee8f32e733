/*
 * Turns a Retrofit HTTP result into calls on an IResponsePublisher, tagged with the request type
 * given at construction. Responses with status 2xx are parsed into a BaseResponse, a 401 goes to
 * onUnauthorised, and other statuses and transport failures go to onError with a readable message.
 * When the request type is IBEACON_EVENT, every success and error callback except onUnauthorised
 * uses the overload that also carries macId.
 */
package com.vmware.vmwarebriefing.utils.nfcUtils;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AbstractCallback<T extends ResponseBody> implements Callback {

    public static final int ERROR_CODE_SERVER_DOWN = 500;

    public static final String SOMETHING_WENT_WRONT_TEXT = "Something went wrong. Please try again";

    private IResponsePublisher mResponsePublisher;

    private int mRequestType;

    /**
     * Set only by the three-argument constructor; with the other constructor an IBEACON_EVENT
     * request reports a null macId.
     */
    private String macId = null;

    public AbstractCallback(@RequestTypes.Interface int requestType, IResponsePublisher
            iResponsePublisher) {
        this.mResponsePublisher = iResponsePublisher;
        mRequestType = requestType;
    }

    public AbstractCallback(@RequestTypes.Interface int requestType, IResponsePublisher
            iResponsePublisher, String macId) {
        this.mResponsePublisher = iResponsePublisher;
        mRequestType = requestType;
        this.macId = macId;
    }

    /**
     * The order of checks matters: 401 is tested before the general 4xx range, so 404 gets a
     * client error message while 401 never reaches onError. Codes outside 200–599, such as 304,
     * fall to the last branch and also use the client message.
     */
    @Override
    public void onResponse(Call call, Response response) {
        int statusCode = response.code();
        if (statusCode >= 200 && statusCode < 300) {
            handleSuccess(call, response);
        } else if (statusCode == 401) {
            // The response argument is always null here, so observers receive only the request
            // type and call.
            mResponsePublisher.onUnauthorised(mRequestType, call, null);
        } else if (statusCode >= 400 && statusCode < 500) {
            if (mRequestType != RequestTypes.IBEACON_EVENT)
                mResponsePublisher.onError(mRequestType,
                        call, new Throwable(getClientErrorMessage(response)));
            else
                mResponsePublisher.onError(mRequestType,
                    call, new Throwable(getClientErrorMessage(response)), macId);
        } else if (statusCode >= 500 && statusCode < 600) {
            // Only status 500 gets a specific text; for example, 503 yields the generic "Something
            // went wrong" text.
            if (mRequestType != RequestTypes.IBEACON_EVENT)
                mResponsePublisher.onError(mRequestType, call,
                        new Throwable(getServerErrorMessage(statusCode, response)));
            else
                mResponsePublisher.onError(mRequestType, call,
                        new Throwable(getServerErrorMessage(statusCode, response)), macId);
        } else {
            if (mRequestType != RequestTypes.IBEACON_EVENT)
                mResponsePublisher.onError(mRequestType, call,
                        new Throwable(getClientErrorMessage(response)));
            else
                mResponsePublisher.onError(mRequestType, call,
                        new Throwable(getClientErrorMessage(response)), macId);
        }
    }

    /**
     * The body string is read once and the three fields are read in order: success, then message,
     * then actionResponseMap.
     */
    protected void handleSuccess(Call call, Response response) {
        BaseResponse baseResponse = new BaseResponse();
        baseResponse.setActionResponseMap(null);
        try {
            String jsonString = ((ResponseBody) response.body()).string();
            JSONObject jsonObject = new JSONObject(jsonString);
            baseResponse.setSuccess(jsonObject.getBoolean("success"));
            baseResponse.setMessage(jsonObject.getString("message"));
            baseResponse.setActionResponseMap(jsonObject.getJSONObject("actionResponseMap"));

        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }

        if (mRequestType != RequestTypes.IBEACON_EVENT)
            mResponsePublisher.onSuccess(mRequestType, call, baseResponse);
        else
            mResponsePublisher.onSuccess(mRequestType, macId, call, baseResponse);
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        if (mRequestType != RequestTypes.IBEACON_EVENT)
            mResponsePublisher.onError(mRequestType, call, t);
        else
            mResponsePublisher.onError(mRequestType, call, t, macId);
    }

    /**
     * Falls back from the generic text to the HTTP reason phrase, then to the error body's "error"
     * key, or else its "message" key.
     */
    private String getClientErrorMessage(Response response) {
        String errorMessage = SOMETHING_WENT_WRONT_TEXT;

        if ((response != null) && (response.raw() != null)) {
            errorMessage = response.raw().message();
            try {
                JsonElement jelement = new JsonParser().parse(response.errorBody().string());
                JSONObject jsonObject = new JSONObject(jelement.toString());
                if (jsonObject.has("error")) {
                    errorMessage = jsonObject.getString("error");
                } else if (jsonObject.has("message")) {
                    // Brackets and quotes are stripped and commas become line breaks, so a message
                    // of ["a","b"] becomes "a" and "b" on separate lines.
                    errorMessage = jsonObject.getString("message").
                            replace("[", "").
                            replace("]", "").
                            replace("\"", "").
                            replace(",", "\n");
                }
            } catch (Exception e) {
                // Any parse failure is only logged, leaving the reason phrase as the message.
                Log.e(getClass().getSimpleName(), "Exception ---> " + e.getStackTrace());
            }
        }

        return errorMessage;
    }

    private String getServerErrorMessage(int statusCode, Response response) {
        String errorMessage = SOMETHING_WENT_WRONT_TEXT;

        switch (statusCode) {
            case ERROR_CODE_SERVER_DOWN:
                errorMessage = "Internal server error";
                break;
            default:
                break;
        }

        return errorMessage;
    }
}
