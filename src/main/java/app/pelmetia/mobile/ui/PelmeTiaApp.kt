package app.pelmetia.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.pelmetia.mobile.PelmeTiaApplication

private val moodStates = listOf(
    "Psychosis",
    "Mixed Episode",
    "Mania",
    "Hypomania",
    "Euthymia",
    "Dysthymia",
    "Moderate Depression",
    "Severe Depression",
)

@Composable
fun PelmeTiaApp(application: PelmeTiaApplication) {
    val dao = application.database.moodDao()
    val accountRepository = application.accountRepository
    // Plain remember keeps the tab across recompositions only; recreating the activity starts
    // again on Today.
    var selectedTab by remember { mutableStateOf(Tab.Today) }
    val context = LocalContext.current
    val accountState by accountRepository.state.collectAsState()
    // Read from every new account state, so the screens below pick up a changed outbox scope on
    // the next recomposition.
    val outboxAccountScope = accountState.outboxAccountScope

    // Keyed on Unit, so the session is restored once when this composable enters composition, not
    // on every recomposition or account state change.
    LaunchedEffect(Unit) { accountRepository.restoreSession() }

    MaterialTheme {
        Scaffold(
            bottomBar = {
                NavigationBar {
                    // Bar order follows the declaration order of Tab.
                    Tab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = selectedTab == tab,
                            onClick = { selectedTab = tab },
                            icon = { Icon(tab.icon, contentDescription = null) },
                            label = { Text(tab.label) },
                        )
                    }
                }
            },
        ) { padding ->
            when (selectedTab) {
                // Each screen takes the Scaffold padding so its content stays clear of the bottom
                // bar.
                Tab.Today -> TodayScreen(
                    dao = dao,
                    deviceId = application.stableDeviceId(),
                    outboxAccountScope = outboxAccountScope,
                    modifier = Modifier.padding(padding),
                )
                Tab.History -> HistoryScreen(
                    dao = dao,
                    deviceId = application.stableDeviceId(),
                    outboxAccountScope = outboxAccountScope,
                    modifier = Modifier.padding(padding),
                )
                // Both scopes lowercase the device id, so an id "AB12" gives "android:ab12" and
                // "health_connect:android:ab12".
                Tab.Insights -> LocalInsightsScreen(
                    dao = dao,
                    registry = application.signalProcessingRegistry,
                    state = accountState,
                    repository = accountRepository,
                    healthConnectScope = "health_connect:android:${application.stableDeviceId().lowercase()}",
                    androidScope = "android:${application.stableDeviceId().lowercase()}",
                    modifier = Modifier.padding(padding),
                )
                Tab.Sources -> SourcesScreen(
                    state = accountState,
                    repository = accountRepository,
                    deviceId = application.stableDeviceId(),
                    onOpenUrl = remember(application, context) {
                        { url: String -> application.providerAuthorizationBrowser.open(context, url) }
                    },
                    modifier = Modifier.padding(padding),
                )
                Tab.Settings -> SettingsScreen(
                    application = application,
                    state = accountState,
                    modifier = Modifier.padding(padding),
                )
            }
        }
    }
}
