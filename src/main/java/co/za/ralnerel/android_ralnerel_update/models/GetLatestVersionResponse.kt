/*
 * Holds the latest-version reply: the APK name and URL, the version number and a success flag.
 */
package co.za.ralnerel.android_ralnerel_update.models

data class GetLatestVersionResponse(val apkName: String, val apkURL: String, val latestVersion: Int, val success: Boolean)
