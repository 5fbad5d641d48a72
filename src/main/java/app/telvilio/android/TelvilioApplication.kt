/*
 * Sets up the process at app start: gets telemetry, starts push, then gives telemetry to
 * install-source collection.
 */
package app.telvilio.android

import android.app.Application

import app.telvilio.android.data.InstallSource
import app.telvilio.android.data.Push
import app.telvilio.android.data.Tel
import app.telvilio.core.Telemetry

class TelvilioApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val telemetry: Telemetry = Tel.get(this)
        Push.init(this)
        InstallSource.collect(this, telemetry)
    }
}
