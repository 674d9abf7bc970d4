/*
 * Message-only exception that GoogleIdentityCredentialClient throws for each sign-in failure.
 */
package app.pelmetia.mobile.account

class GoogleIdentityCredentialException(message: String) : Exception(message)
