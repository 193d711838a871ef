package com.example.giantcollar.tv

import android.content.Context

/** Persisted app-wide dark/light theme. */
object ThemeManager {
    /**
     * These names are persisted; renaming them drops saved choices back to the dark default.
     */
    const val PREFS = "theme_prefs"
    const val KEY_DARK = "dark"
    /** True = dark theme; default true (dark). */
    fun isDark(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DARK, true)
}
