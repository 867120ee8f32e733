/*
 * Checks and requests Android runtime permissions. A shared instance is held in the companion
 * object: initialize always replaces it with a new one, while getSharedInstance creates one only
 * when none exists. On API 22 and below, permissions are granted at install, so checkForPermission
 * returns true. On newer versions it asks ContextCompat instead.
 * checkAndHandlePermissionsFromFragment asks the fragment to show the request on API 23 and up,
 * and the result comes back to that fragment under the given request code.
 */
package com.vmware.vmwarebriefing.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

class PermissionUtils {

    companion object {
        /**
         * The fragment's result callback receives one of these request codes, so it can tell which
         * request was answered.
         */
        const val PERMISSION_REQ_CAMERA = 103
        const val PERMISSION_REQ_STORAGE = 104
        const val PERMISSION_REQ_LOCATION = 105
        const val PERMISSION_REQ_CALL_PHONE = 106
        private var permissionUtils: PermissionUtils? = null

        fun initialize() {
            permissionUtils = PermissionUtils()
        }

        fun getSharedInstance(): PermissionUtils {
            if (permissionUtils == null) permissionUtils = PermissionUtils()
            // This cast cannot fail, because the line above fills the field whenever it is null.
            return permissionUtils as PermissionUtils
        }

        /**
         * To check the current OS is Marshmallow or not
         * @return boolean
         */
        private val isRunningMarshmallowOrAbove: Boolean
            /**
             * SDK_INT greater than LOLLIPOP_MR1 (22) means API 23, Marshmallow, or later.
             */
            private get() = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
    }

    /**
     * To check whether the given permission is granted or not
     * @param context
     * @param permissionName
     * @return boolean
     */
    fun checkForPermission(context: Context, permissionName: String): Boolean { //Checking permission only when device is marshmallow
        return if (!isRunningMarshmallowOrAbove) true else ContextCompat.checkSelfPermission(
            context, permissionName
        ) == PackageManager.PERMISSION_GRANTED
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private fun askForPermissionsFromFragment(
        fragment: Fragment,
        permissionList: Array<String>,
        requestCode: Int
    ) {
        // @RequiresApi only produces warnings at build time, so the version is checked again here
        // at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.requestPermissions(permissionList, requestCode)
        }
    }

    fun checkAndHandlePermissionsFromFragment(
        fragment: Fragment,
        permissionList: Array<String>,
        requestCode: Int
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            askForPermissionsFromFragment(fragment, permissionList, requestCode)
        }
    }
}
