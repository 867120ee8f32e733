package com.lanrilor.privacy

/**
 * A class used for passing the privacy flow result data to the application.
 * @property privacyResultType A enum will return the complete status of privacy flow result.
 * @property privacyUserOptInStatus A indication of user opt-in status.
 */
class AWPrivacyResult(var privacyResultType: AWPrivacyResultType, var privacyUserOptInStatus: AWPrivacyUserOptInStatus)
