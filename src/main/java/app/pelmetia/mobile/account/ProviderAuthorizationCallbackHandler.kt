/*
 * Parses a raw callback URI and passes the result to the injected suspend claim function.
 */
package app.pelmetia.mobile.account

class ProviderAuthorizationCallbackHandler(
    private val claim: suspend (String) -> Unit,
) {
    suspend fun handle(rawUri: String?): Boolean {
        // Returns false without claiming when parsing yields null, and true only after claim
        // returns.
        val callback = parseProviderAuthorizationCallback(rawUri) ?: return false
        claim(callback)
        return true
    }
}
