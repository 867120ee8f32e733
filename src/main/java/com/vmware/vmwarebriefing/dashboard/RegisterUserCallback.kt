package com.vmware.vmwarebriefing.dashboard

import android.util.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A callback to track service responses from user registrations.
 */
class RegisterUserCallback : Callback<Any?> {
    /**
     * Invoked when a network exception occurred talking to the server or when an unexpected
     * exception occurred creating the request or processing the response.
     *
     * @param call an instance of the requested call
     * @param t an instance of Throwable
     */
    override fun onFailure(call: Call<Any?>, t: Throwable) {
        // This callback only writes a debug line under the class's simple name. Nothing is
        // returned to the caller, so registration is fire-and-forget.
        Log.d(javaClass.simpleName, "Failed User registration.")
    }

    /**
     * Invoked for a received HTTP response.
     *
     *
     * Note: An HTTP response may still indicate an application-level failure such as a 404 or 500.
     * Call [Response.isSuccessful] to determine if the response indicates success.
     *
     * @param response an instance of remote user registration service's response.
     */
    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        // Runs for every received HTTP response, whatever its status code. The body is never read.
        Log.d(javaClass.simpleName, "User registration success.")
    }
}
