package app.calnerio.androidtv

import android.content.Context
import androidx.core.content.edit

/** Persists the chosen server address. */
class ServerStore(context: Context) {
    private val preferences =
        context.getSharedPreferences("calnerio", Context.MODE_PRIVATE)

    /**
     * Returns DEFAULT_SERVER while the key is absent.
     */
    fun load(): String? = preferences.getString(KEY, DEFAULT_SERVER)

    fun save(base: String) {
        // The edit helper applies asynchronously by default, and the in-memory value updates at
        // once.
        preferences.edit { putString(KEY, base) }
    }

    private companion object {
        const val KEY = "calnerio.server"

        /** Used while no server has been saved. */
        const val DEFAULT_SERVER = "https://media.example"
    }
}
