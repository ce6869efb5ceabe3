/*
 * Holds shared constant keys and IDs for push notifications, including channel and topic names,
 * the preferences file name, intent extra keys, broadcast actions and notification IDs.
 */
package com.aldedex.ralnerel.config

/**
 *  Config module consists of client's config variables and strings
 */

object Config {
    /**
     * Cross client variables
     */
    const val NOTIFICATION_CHANNEL_ID = "fcmRalnerelChannel"
    const val TOPIC_GLOBAL = "global"
    /**
     * Names the preferences file where the messaging service stores the push token under regId.
     */
    const val SHARED_PREF = "ah_firebase"
    const val EXTRA_PUSH_NOTIFICATION = "fromPushNotification"
    const val EXTRA_PUSH_NOTIFICATION_TITLE = "pushTitle"
    const val EXTRA_PUSH_NOTIFICATION_MESSAGE = "pushMessage"
    const val EXTRA_PUSH_NOTIFICATION_URL = "pushUrl"
    const val PUSH_NOTIFICATION = "pushNotification"
    /**
     * Used as the local broadcast action that announces a new token.
     */
    const val REGISTRATION_COMPLETE = "registrationComplete"
    const val NOTIFICATION_ID = 100
    const val NOTIFICATION_ID_BIG_IMAGE = 101
}
