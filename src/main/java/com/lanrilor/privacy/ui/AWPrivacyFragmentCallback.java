/*
 * Lets privacy screens report list taps and consent answers to their host.
 */
package com.lanrilor.privacy.ui;

public interface AWPrivacyFragmentCallback
{
    void onListItemSelected(AWPrivacyData dataModel, int position);

    void onUserAction(boolean  consentGiven,AWPrivacyFragmentsType fragmentsType);
}
