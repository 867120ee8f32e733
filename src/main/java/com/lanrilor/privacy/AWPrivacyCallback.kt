/*
 * Receives the outcome of a privacy flow started through AWPrivacyController.
 */
package com.lanrilor.privacy

abstract class AWPrivacyCallback {
    /**
     * Invoked by triggerFeedbackComplete on the callback passed most recently.
     */
    abstract fun onComplete(result: AWPrivacyResult); }
