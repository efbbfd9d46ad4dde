/*
 * Keeps the appearance mode as Compose state so readers recompose on change, loads it once from
 * the "meow" preferences, and writes each new choice back there.
 */
package ink.lss.meow.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object AppearanceStore {
    var mode by mutableStateOf(AppearanceMode.SYSTEM)
        private set
    private var initialized = false

    fun init(context: Context) {
        // Later calls return early, so a mode already loaded or set is not reread.
        if (initialized) return
        initialized = true
        val prefs = context.applicationContext.getSharedPreferences("meow", Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY, null)
        // A missing or unrecognised saved name, such as null, falls back to SYSTEM.
        mode = AppearanceMode.entries.firstOrNull { it.name == saved } ?: AppearanceMode.SYSTEM
    }

    fun set(context: Context, newMode: AppearanceMode) {
        mode = newMode
        context.applicationContext
            .getSharedPreferences("meow", Context.MODE_PRIVATE)
            .edit().putString(KEY, newMode.name).apply()
    }

    private const val KEY = "appearance"
}
