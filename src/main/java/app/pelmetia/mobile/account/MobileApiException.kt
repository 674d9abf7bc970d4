/*
 * Carries the HTTP status and server error code, with a generic fallback message.
 */
package app.pelmetia.mobile.account

internal class MobileApiException(
    val status: Int,
    val errorCode: String?,
    serverMessage: String?,
) : Exception(serverMessage ?: "The server could not complete this request.")
