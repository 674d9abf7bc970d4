/*
 * Part of the stand-in for the device's Health Connect under Robolectric (tests and the README's start):
 * connect-client 1.1.0 reads Health Connect's feature status (background read, history read) from the
 * SDK extension level, which Robolectric reports as 0. This shadow of android.os.ext.SdkExtensions
 * answers the level HealthConnectStandIn sets (install(features = ...), setFeatures).
 */
package stubs.healthconnect

import android.os.ext.SdkExtensions
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SdkExtensions::class)
class ShadowSdkExtensions {
    companion object {
        @JvmStatic
        @Implementation
        fun getExtensionVersion(extension: Int): Int =
            if (extension >= 34) HealthConnectStandIn.extensionLevel() else 0
    }
}
