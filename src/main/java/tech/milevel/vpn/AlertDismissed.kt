package tech.milevel.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Уведомление смахнули: Alerts запоминает момент для своего слота.
class AlertDismissed : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = Alerts.onDismissed(context, intent)
}
