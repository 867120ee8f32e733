/*
 * Holds one gateway answer as a plain mutable bean: a success flag, a message and a JSON object of
 * actions, each stored by its setter and returned as is by its getter.
 */
package com.vmware.vmwarebriefing.utils.nfcUtils;

import org.json.JSONObject;

/**
 * The gateway's answer as AbstractCallback parses it: success, message and the action map.
 */
public class BaseResponse {

    /**
     * False until setSuccess runs, so a response never filled in reads as a failure.
     */
    private boolean success;

    private String message;

    private JSONObject actionResponseMap;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JSONObject getActionResponseMap() {
        return actionResponseMap;
    }

    public void setActionResponseMap(JSONObject actionResponseMap) {
        this.actionResponseMap = actionResponseMap;
    }
}
