/*
 * Holds an optional error message and error code, both null by default.
 */
package co.za.ralnerel.android_ralnerel_update.models

data class ErrorResponse(val errorMessage: String? = null, val errorCode: String? = null)
