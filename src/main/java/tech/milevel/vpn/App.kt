package tech.milevel.vpn

import android.app.Application

class App : Application() {

    override fun onCreate() {
        super.onCreate()

        // Runs once per process start, before any activity is created; the journal file first.
        Journal.setup(this)
        Phone.report()
    }
}
