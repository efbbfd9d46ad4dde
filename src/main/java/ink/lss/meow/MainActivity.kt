/*
 * Entry activity that opens the database DAO, starts a background seed import, and gives that same
 * DAO to the Compose root screen. The import is not awaited before setContent, so the first frames
 * can render before seeding completes.
 */
package ink.lss.meow

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import ink.lss.meow.data.MeowDatabase
import ink.lss.meow.data.SeedImporter
import ink.lss.meow.ui.RootScreen
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 沉浸式：内容延伸到状态栏 / 导航栏下
        enableEdgeToEdge()
        val dao = MeowDatabase.get(this).dao()
        // Runs in lifecycleScope, so the import is cancelled if the activity is destroyed mid-run.
        lifecycleScope.launch { SeedImporter(this@MainActivity).importIfNeeded(dao) }
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    RootScreen(dao)
                }
            }
        }
    }
}
