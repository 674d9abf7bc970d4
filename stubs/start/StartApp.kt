// The README's start command, not a test: it starts the app from its launcher intent under
// Robolectric with the stand-ins of stubs/ (account server and update feed, Health Connect, Android
// Keystore) and writes a PNG of each tab under target/start/. Run it with
//   mvn -B -Dkotlin.compiler.daemon=false test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
// The stand-in server invites start@example.com and prints the sign-in code it emails.
package stubs.start

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.pelmetia.mobile.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.healthconnect.HealthConnectStandIn
import stubs.server.AccountServerStub

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = AccountServerStub.start(invited = listOf("start@example.com"))
        System.setProperty("pelmetia.apiBaseUrl", server.baseUrl)
        System.setProperty("pelmetia.updateFeedUrl", server.updateFeedUrl)
        stubs.keystore.install()
        HealthConnectStandIn.install()
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val output = File("target/start").apply { mkdirs() }
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            for (tab in listOf("Today", "History", "Insights", "Sources", "Settings")) {
                compose.onNode(hasText(tab) and isSelectable()).performClick()
                compose.waitForIdle()
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val file = File(output, "$tab.png")
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Start: the $tab tab is drawn in ${file.absolutePath}")
                }
            }
        }
        server.close()
    }
}
