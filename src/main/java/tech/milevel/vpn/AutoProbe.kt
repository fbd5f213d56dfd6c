package tech.milevel.vpn

import android.os.SystemClock
import android.view.View
import kotlinx.coroutines.delay

// Каждые 5 с: пока туннеля нет, сдвигает отметку последней проверки; пока туннель жив
// и открыта главная страница, запускает проверку не чаще раза в минуту.
internal suspend fun autoProbe(activity: MainActivity) {
    while (true) {
        if (!TunnelService.tunnelUp()) activity.lastProbeAt = SystemClock.elapsedRealtime()
        else if (activity.homePage.visibility == View.VISIBLE
            && SystemClock.elapsedRealtime() - activity.lastProbeAt >= 60_000L) activity.probe(true)
        delay(5_000L)
    }
}
