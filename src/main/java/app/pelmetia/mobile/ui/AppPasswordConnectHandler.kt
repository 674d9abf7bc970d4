/*
 * Acts as a three-string callback that connects a provider by app password without making the
 * caller wait.
 */
package app.pelmetia.mobile.ui

import app.pelmetia.mobile.account.AccountRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Connects a provider with a user-supplied app password.
internal class AppPasswordConnectHandler(
    private val scope: CoroutineScope,
    private val repository: AccountRepository,
) : (String, String, String) -> Unit {
    override fun invoke(sourceType: String, identifier: String, appPassword: String) {
        // Launches the repository call in the given scope, so invoke returns before the connect
        // finishes.
        scope.launch {
            repository.connectProviderWithAppPassword(sourceType, identifier, appPassword)
        }
    }
}
