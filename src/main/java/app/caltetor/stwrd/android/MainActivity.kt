/*
 * Hosts the whole Compose UI by setting StewardApp as the activity's content inside KoinContext,
 * so its composables can resolve Koin dependencies.
 */
package app.caltetor.stwrd.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.caltetor.stwrd.ui.StewardApp
import org.koin.compose.KoinContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { KoinContext { StewardApp() } }
    }
}
