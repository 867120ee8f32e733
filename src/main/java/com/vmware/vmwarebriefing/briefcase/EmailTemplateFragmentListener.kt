/*
 * Receives the outcome of sending an email from the compose screen.
 */
package com.vmware.vmwarebriefing.briefcase

interface EmailTemplateFragmentListener {
    fun onSuccess()
    fun onFailure()
}
