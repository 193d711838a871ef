/*
 * Installs CrashCatcher when the application process starts, before any activity runs.
 */
package com.example.giantcollar.tv

import android.app.Application

class TvApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashCatcher.install(this)
    }
}
