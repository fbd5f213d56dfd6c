package tech.milevel.vpn

import android.os.Build

// Сведения о телефоне в журнал: по ним поддержка понимает, на чём случился сбой.
object Phone {
    fun report() {
        Journal.i("MileVelVPN", "телефон: ${Build.MANUFACTURER} ${Build.MODEL}, ${Support.osName()}")
    }
}
