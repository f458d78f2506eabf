/*
 * These constants are private to this file, so the other files repeat the channel id as string
 * literals.
 */
package com.draritro.yecircle

private const val FCM_TOKEN_PREFS = "ye_circle_push"

private const val FCM_TOKEN_KEY = "android_fcm_token"

private const val PARENT_EVENTS_CHANNEL_ID = "parent_events"

private const val PARENT_EVENTS_CHANNEL_NAME = "家长提醒"
