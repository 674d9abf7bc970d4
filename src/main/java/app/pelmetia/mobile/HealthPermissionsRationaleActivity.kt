/*
 * Shows a static Compose screen with a heading and a notice that only first-party health readings
 * are uploaded and that Health Connect permissions can be revoked in Android settings. It holds no
 * state and takes no input.
 */
package app.pelmetia.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class HealthPermissionsRationaleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // The scaffold's padding is applied first, so the extra 16 dp inset sits inside
                // the area the scaffold leaves free.
                Scaffold { padding ->
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(padding)
                            .padding(16.dp),
                    ) {
                        Text(
                            text = "Quantified Mind permissions",
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        // The top padding separates the notice from the heading, because Column
                        // adds no spacing of its own.
                        Text(
                            text = "Only your first-party health readings are uploaded. Health Connect permissions can be revoked in Android settings at any time.",
                            modifier = Modifier.padding(top = 16.dp),
                        )
                    }
                }
            }
        }
    }
}
