/*
 * Delivers a string result, or a failure signal whose default does nothing.
 */
package com.vmware.vmwarebriefing.login

interface PrivacyPolicyCallback {
    fun onSuccess(result: String?)
    fun onFailure() {}
}
