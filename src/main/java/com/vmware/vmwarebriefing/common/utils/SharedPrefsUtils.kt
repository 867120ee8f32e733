/*
 * Keeps the app's sign-in tokens, token timing, user profile fields, attendee flags, walkthrough
 * flag and a set of anonymous feedback entries in one private SharedPreferences file. The
 * companion holds a shared instance that init creates and getInstance hands out, so init must run
 * first or callers receive null. The access token, refresh token and token type pass through
 * getEncryptedText on write and getDecryptedText on read; every other value is stored as given.
 * Each setter makes its own edit and calls apply, so writes are asynchronous and never batched
 * together.
 */
package com.vmware.vmwarebriefing.common.utils

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import android.util.Log

/**
 * Every instance opens the same file by name, so two instances read and write the same values.
 */
class SharedPrefsUtils(context: Context) {
    companion object {
        /**
         * This is public and mutable, so any code may replace it or set it to null, and
         * getInstance returns whatever is here.
         */
        @JvmField var instance: SharedPrefsUtils? = null
        private val TAG = SharedPrefsUtils::class.java.simpleName

        /**
         * This names the preferences file, and each key below is an entry inside that one file.
         */
        private val MAIN_PREFERENCES = "com.vmware.activities"
        private val ACCESS_TOKEN = "vdc_access_token"
        private val REFRESH_TOKEN = "refresh_token"
        private val TOKEN_EXPIRY_MILLIS = "token_expiry_millis"
        private val TOKEN_RETREIVAL_MILLIS = "token_retreival_millis"
        private val TOKEN_TYPE = "token_type"
        private val WALKTHROUGH = "WalkThrough"
        private val USER_FIRST_NAME = "first_name"
        private val USER_LAST_NAME = "last_name"
        private val USER_EMAIL = "email_id"
        private val INTERNAL_ATTENDEE = "internal_attendee"
        private val PARTNER_ATTENDEE = "partner_attendee"

        private val ANONYMOUS_FEEDBACK_LIST = "anonymous_feedback_list"


        /**
         * A null context is ignored and any earlier instance stays in place; a later call with a
         * context replaces the instance.
         */
        fun init(context: Context?) {
            if (null != context) {
                instance = SharedPrefsUtils(context)
            }
        }

        /**
         * This does not create an instance: if init has not run, it logs an error and returns
         * null.
         */
        fun getInstance() : SharedPrefsUtils? {
            if (instance == null) {
                Log.e(TAG, "Prefs instance is null, did you forget to call init?")
            }

            return instance
        }
    }

    // Property spellings of the accessors below, for the callers that use them; JvmName keeps
    // them apart from the get/set functions on the JVM.
    @get:JvmName("accessTokenP") @set:JvmName("accessTokenP") var accessToken get() = getAccessToken(); set(v) = setAccessToken(v)
    @get:JvmName("refreshTokenP") @set:JvmName("refreshTokenP") var refreshToken get() = getRefreshToken(); set(v) = setRefreshToken(v)
    @get:JvmName("expiryTimeP") @set:JvmName("expiryTimeP") var expiryTime get() = getExpiryTime(); set(v) = setExpiryTime(v)
    @get:JvmName("tokenRetreivalTimeP") @set:JvmName("tokenRetreivalTimeP") var tokenRetreivalTime get() = getTokenRetreivalTime(); set(v) = setTokenRetreivalTime(v)
    @get:JvmName("tokenTypeP") @set:JvmName("tokenTypeP") var tokenType get() = getTokenType(); set(v) = setTokenType(v)
    @get:JvmName("walkThroughP") @set:JvmName("walkThroughP") var walkThrough get() = getWalkThrough(); set(v) = setWalkThrough(v)
    @get:JvmName("userFirstNameP") @set:JvmName("userFirstNameP") var userFirstName get() = getUserFirstName(); set(v) = setUserFirstName(v)
    @get:JvmName("userLastNameP") @set:JvmName("userLastNameP") var userLastName get() = getUserLastName(); set(v) = setUserLastName(v)
    @get:JvmName("userEmailIdP") @set:JvmName("userEmailIdP") var userEmailId get() = getUserEmailId(); set(v) = setUserEmailId(v)
    @get:JvmName("isInternalAttendeeP") @set:JvmName("isInternalAttendeeP") var isInternalAttendee get() = isInternalAttendee(); set(v) = setInternalAttendee(v)
    @get:JvmName("isPartnerPersonaAttendeeP") @set:JvmName("isPartnerPersonaAttendeeP") var isPartnerPersonaAttendee get() = isPartnerPersonaAttendee(); set(v) = setPartnerPersonaAttendee(v)
    /**
     * The setter asserts non-null, so assigning null throws NullPointerException instead of
     * removing the set.
     */
    @get:JvmName("anonymousFeedbackListP") @set:JvmName("anonymousFeedbackListP") var anonymousFeedbackList get() = getAnonymousFeedbackList(); set(v) = setAnonymousFeedbackList(v!!)

    /**
     * MODE_PRIVATE limits the file to this app.
     */
    private val sharedPrefs: SharedPreferences = context.getSharedPreferences(MAIN_PREFERENCES, Context.MODE_PRIVATE)

    /**
     * A missing key reads as an empty string, and getDecryptedText passes that back unchanged.
     */
    fun getAccessToken(): String {
        return getDecryptedText(sharedPrefs.getString(ACCESS_TOKEN, ""))
    }
    fun setAccessToken(accessToken: String) {
        setStringPref(ACCESS_TOKEN, getEncryptedText(accessToken))
    }
    fun getRefreshToken(): String {
        return getDecryptedText(sharedPrefs.getString(REFRESH_TOKEN, ""))
    }
    fun setRefreshToken(refreshToken: String) {
        setStringPref(REFRESH_TOKEN, getEncryptedText(refreshToken))
    }
    /**
     * Zero means no expiry has been stored, and it is also the value clearTokens writes.
     */
    fun getExpiryTime(): Long {
        return sharedPrefs.getLong(TOKEN_EXPIRY_MILLIS, 0L)
    }
    fun setExpiryTime(expiryTime: Long) {
        setLongPref(TOKEN_EXPIRY_MILLIS, expiryTime)
    }
    fun getTokenRetreivalTime(): Long {
        return sharedPrefs.getLong(TOKEN_RETREIVAL_MILLIS, 0L)
    }
    fun setTokenRetreivalTime(retreivalTime: Long) {
        setLongPref(TOKEN_RETREIVAL_MILLIS, retreivalTime)
    }

    fun getTokenType(): String {
        return getDecryptedText(sharedPrefs.getString(TOKEN_TYPE, ""))
    }
    fun setTokenType(tokenType: String) {
        setStringPref(TOKEN_TYPE, getEncryptedText(tokenType))
    }
    /**
     * This reads false until a value has been set, so a fresh install starts at false.
     */
    fun getWalkThrough(): Boolean {
        return sharedPrefs.getBoolean(WALKTHROUGH, false)
    }
    fun setWalkThrough(isFirstTime: Boolean) {
        setBooleanPref(WALKTHROUGH, isFirstTime)
    }
    fun getUserFirstName(): String {
        return sharedPrefs.getString(USER_FIRST_NAME, "")
    }
    fun setUserFirstName(firstName: String) {
        setStringPref(USER_FIRST_NAME, firstName)
    }
    fun getUserLastName(): String {
        return sharedPrefs.getString(USER_LAST_NAME, "")
    }
    fun setUserLastName(lastName: String) {
        setStringPref(USER_LAST_NAME, lastName)
    }
    fun getUserEmailId(): String {
        return sharedPrefs.getString(USER_EMAIL, "")
    }
    fun setUserEmailId(emailId: String) {
        setStringPref(USER_EMAIL, emailId)
    }
    fun isInternalAttendee(): Boolean {
        return sharedPrefs.getBoolean(INTERNAL_ATTENDEE, false)
    }
    fun setInternalAttendee(internalAttendee: Boolean) {
        setBooleanPref(INTERNAL_ATTENDEE, internalAttendee)
    }
    fun isPartnerPersonaAttendee(): Boolean {
        return sharedPrefs.getBoolean(PARTNER_ATTENDEE, false)
     }
    fun setPartnerPersonaAttendee(partnerAttendee: Boolean) {
        setBooleanPref(PARTNER_ATTENDEE, partnerAttendee)
    }
    fun getAnonymousFeedbackList(): HashSet<String>? {
        return sharedPrefs.getStringSet(ANONYMOUS_FEEDBACK_LIST, null) as HashSet<String>?
    }
    fun setAnonymousFeedbackList(set: Set<String>) {
        sharedPrefs.edit().putStringSet(ANONYMOUS_FEEDBACK_LIST, set).apply()
    }

    private fun setStringPref(name: String, value: String?) {
        sharedPrefs.edit().putString(name, value).apply()
    }

    private fun setBooleanPref(name: String, value: Boolean) {
        sharedPrefs.edit().putBoolean(name, value).apply()
    }

    private fun setLongPref(name: String, value: Long) {
        sharedPrefs.edit().putLong(name, value).apply()
    }

    /**
     * Removes the token, profile, attendee and feedback keys with one edit each. The walkthrough
     * key is not among them, so that flag survives clearAllStoreData.
     */
    private fun clearAllPrefs() {
        sharedPrefs.edit().remove(ACCESS_TOKEN).apply()
        sharedPrefs.edit().remove(REFRESH_TOKEN).apply()
        sharedPrefs.edit().remove(TOKEN_EXPIRY_MILLIS).apply()
        sharedPrefs.edit().remove(TOKEN_RETREIVAL_MILLIS).apply()
        sharedPrefs.edit().remove(TOKEN_TYPE).apply()
        sharedPrefs.edit().remove(USER_EMAIL).apply()
        sharedPrefs.edit().remove(USER_FIRST_NAME).apply()
        sharedPrefs.edit().remove(USER_LAST_NAME).apply()
        sharedPrefs.edit().remove(INTERNAL_ATTENDEE).apply()
        sharedPrefs.edit().remove(PARTNER_ATTENDEE).apply()
        sharedPrefs.edit().remove(ANONYMOUS_FEEDBACK_LIST).apply()
    }

    /**
     * Empty strings skip encryption, so each token key ends up holding an empty string and reads
     * back as one. The retrieval time is left unchanged.
     */
    fun clearTokens() {
        this.setAccessToken("")
        this.setRefreshToken("")
        this.setTokenType("")
        this.setExpiryTime(0)
    }

    /**
     * clear() drops every key in the file after the three empty-string writes, including the
     * tokens and the walkthrough flag.
     */
    fun clearUserPrefs() {
        this.setUserEmailId("")
        this.setUserFirstName("")
        this.setUserLastName("")
        sharedPrefs.edit().clear().apply()
    }

    /**
     * Empty input is returned unchanged. If AES.encrypt throws, the error is logged at debug level
     * and the unencrypted input is returned, so it is stored as given.
     */
    protected fun getEncryptedText(token: String): String {
        var token = token
        try {
            if (!TextUtils.isEmpty(token)) {
                token = AES.encrypt(token)
            }
        } catch (e: Exception) {
            Log.d(TAG, "Problem in encryption: $e")
        }
        return token
    }

    /**
     * For null input, TextUtils.isEmpty is true, decryption is skipped and the elvis operator
     * yields an empty string. If AES.decrypt throws, the stored text is returned without
     * decryption.
     */
    protected fun getDecryptedText(token: String?): String {
        var token = token
        try {
            if (!TextUtils.isEmpty(token)) {
                token = AES.decrypt(token)
            }
        } catch (e: Exception) {
            Log.d(TAG, "Problem in decryption: $e")
        }
        return token ?: ""
    }

    /**
     * This is the public entry to clearAllPrefs. Unlike clearUserPrefs, it keeps the walkthrough
     * flag and any key not named there.
     */
    fun clearAllStoreData() {
        clearAllPrefs()
    }
}
