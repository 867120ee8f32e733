/*
 * Returns the model's app name when non-empty, otherwise the host application's label read through
 * its labelRes resource.
 */
package com.lanrilor.privacy.ui;

import android.app.Activity;
import android.text.TextUtils;

import com.lanrilor.privacy.AWPrivacyDataModel;

public class AWPrivacyUtility {

    public static String getAppName(AWPrivacyDataModel privacyDataModel, Activity activity){
        return !TextUtils.isEmpty(privacyDataModel.getAppName()) ? privacyDataModel.getAppName() :
                activity.getString(activity.getApplicationInfo().labelRes);
    }
}
