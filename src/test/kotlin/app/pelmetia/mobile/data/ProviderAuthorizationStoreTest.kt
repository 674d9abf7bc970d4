/*
 * Checks that a pending authorization saved by one EncryptedPendingProviderAuthorizationStore
 * loads back equal in a new store over the same context. It also checks that the raw
 * "pending-provider-authorization" preferences contain neither the source type nor the fingerprint
 * as plain text, and that after clear a fresh store loads nothing.
 */
package app.pelmetia.mobile.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.pelmetia.mobile.account.PendingProviderAuthorization
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProviderAuthorizationStoreTest {
    @Test
    fun pendingAuthorizationIsEncryptedAtRestAndReadByALaterStore() {
        // Runs before any store is built, so every store in the test sees it.
        stubs.keystore.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val pending = PendingProviderAuthorization(
            sourceType = "bluesky",
            initiatedAtEpochMs = 1_000_000,
            sessionFingerprint = "fingerprint",
            sourceRowId = 7,
        )
        EncryptedPendingProviderAuthorizationStore(context).save(pending)

        val later = EncryptedPendingProviderAuthorizationStore(context)
        assertEquals(pending, later.load())
        val stored = context.getSharedPreferences("pending-provider-authorization", Context.MODE_PRIVATE).all
        assertFalse(stored.toString().contains("bluesky"))
        assertFalse(stored.toString().contains("fingerprint"))

        later.clear()
        assertNull(EncryptedPendingProviderAuthorizationStore(context).load())
    }
}
