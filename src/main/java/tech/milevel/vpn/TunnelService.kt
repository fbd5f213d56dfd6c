/*
 * Runs a foreground VPN service that builds the tun interface from the stored profile, hands its
 * descriptor to the valviza core client and keeps both alive while the UI reads state through the
 * companion's instance. Control enters through onStartCommand, where the intent action chooses
 * stop, delayed restart, quit or the default start. startTunnel and stopTunnel both key off the
 * client field, which is non-null only once the core has started. The tunFd field links the two:
 * after a successful start the core owns it, otherwise stopTunnel closes it. While the tunnel is
 * up, a main-looper handler runs a notice check every five minutes, and every stop cancels it.
 */
package tech.milevel.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import valviza.Client
import valviza.Protector
import valviza.Valviza
import valviza.VPNTokenSource

/**
 * Foreground-сервис туннеля. Отделён от экрана: окно можно смахнуть,
 * а VPN останется. Туннель держит Go-ядро (`valviza`):
 *
 *  - старт  → [Client.start];
 *  - статус → [Client.status] / [Client.select] вызываются из UI.
 *
 * Если система не даёт поднять VPN, [startTunnel] записывает ошибку
 * в [lastError] и показывает её в уведомлении.
 */
class TunnelService : VpnService() {

    companion object {
        /** Сервис создан. Не значит, что туннель уже подключён. */
        @Volatile
        var instance: TunnelService? = null
            /**
             * Set only in onCreate and cleared only in onDestroy.
             */
            private set

        /** Последняя ошибка подключения, если не вышло поднять (UI показывает). */
        @Volatile
        var lastError: String? = null

        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "milevel-vpn"
        private const val TAG = "MileVelVPN"

        /** Период проверки уведомлений: 5 минут. */
        private const val NOTICES_EVERY_MS = 5 * 60 * 1000L

        /** Включён ли сейчас рабочий туннель (а не "только сервис запущен"). */
        fun tunnelUp(): Boolean = instance?.client != null

        /**
         * CONNECT has no branch of its own in onStartCommand, so it falls through to startTunnel,
         * just like a null intent redelivered after a START_STICKY restart.
         */
        const val ACTION_CONNECT = "tech.milevel.vpn.CONNECT"
        const val ACTION_DISCONNECT = "tech.milevel.vpn.DISCONNECT"
        const val ACTION_RESTART = "tech.milevel.vpn.RESTART"
        const val ACTION_QUIT = "tech.milevel.vpn.QUIT"
    }

    /** Хэндл ядра. null — сервис поднят, но туннель не запущен. */
    private var client: Client? = null
    /**
     * -1 means no descriptor is held; any other value is the raw fd detached from the
     * ParcelFileDescriptor.
     */
    private var tunFd: Int = -1
    /** The delayed start of ACTION_RESTART; stopTunnel drops it while it is pending. */
    private val restartHandler = Handler(Looper.getMainLooper())
    private val restartTick = Runnable { startTunnel() }

    override fun onCreate() {
        Journal.setup(this)
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_DISCONNECT -> {
                stopTunnel()
                updateNotification("Отключено")
                return START_STICKY
            }
            ACTION_RESTART -> {
                // Restart acts only on a running tunnel, so it never brings back one the user
                // disconnected; startTunnel runs 700 ms after the stop, on the main looper, unless
                // another stop comes first.
                if (client != null) {
                    stopTunnel()
                    updateNotification("Применяю настройки…")
                    restartHandler.postDelayed(restartTick, 700)
                }
                return START_STICKY
            }
            ACTION_QUIT -> {
                stopTunnel()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                // START_NOT_STICKY — система не перезапустит сервис сама.
                return START_NOT_STICKY
            }
        }
        // Any other action, including CONNECT and null, starts the tunnel. startTunnel returns at
        // once if a client already exists.
        startTunnel()
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Пользователь смахнул окно: туннель не трогаем.
        Journal.i(TAG, "окно закрыто, туннель продолжает работать")
    }

    /** Состояние ядра для UI: JSON со статусом (стадия, страны), либо "stopped". */
    fun status(): String = client?.status() ?: """{"state":"stopped","countries":[]}"""

    /** Вручную выбрать страну по коду. */
    fun select(id: String) {
        client?.select(id)
    }

    /** Проверка в ядре; без туннеля возвращает [status]. */
    fun probe(): String = client?.probe() ?: status()

    private fun startTunnel() {
        // This guard makes repeated CONNECT or sticky restarts idempotent. Clearing lastError
        // means the UI shows only the error from this attempt.
        if (client != null) return
        lastError = null

        val store = Store(this)
        val profile = store.profile()
        // Without a profile the service stops itself before going foreground.
        if (profile.isNullOrBlank()) {
            Journal.w(TAG, "нет ключа доступа – подключаться не к чему")
            stopSelf()
            return
        }

        // From API 34, startForeground needs an explicit service type that matches the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification("Подключение…"),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, notification("Подключение…"))
        }

        try {
            // Адрес и MTU туннеля берём из самого профиля (ядро).
            val cidr = Valviza.tunAddress(profile)
            val mtuL = Valviza.tunMTU(profile)
            val parts = cidr.split("/")

            val builder = Builder()
                .setSession("MileVel VPN")
                .setMtu(if (mtuL > 0) mtuL.toInt() else 1420)
                // Без префикса в адресе берём /30.
                .addAddress(parts[0], if (parts.size > 1) parts[1].toInt() else 30)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("1.1.1.1")

            // This can throw when "only" mode finds none of its apps installed, which aborts the
            // start through the catch.
            applyAppSplit(builder, store)

            if (Build.VERSION.SDK_INT >= 29) builder.setMetered(false)

            val pfd = builder.establish()
                ?: throw IllegalStateException("Система не дала подключить VPN")
            // After detachFd the ParcelFileDescriptor no longer closes the fd, so from here tunFd
            // alone tracks its ownership.
            tunFd = pfd.detachFd() // fd переходит ядру

            val c = Valviza.newClient(filesDir.absolutePath)
            // Отчёты ядра авторизуем токеном аккаунта.
            c.setVPNReporter("", object : VPNTokenSource {
                override fun vpnToken(): String = store.accountToken() ?: ""
            })
            // splitConfig — настройки раздельного туннелинга для ядра;
            // сокеты ядра выводим из туннеля через protect().
            c.start(profile, tunFd.toLong(), object : Protector {
                // The core's outgoing sockets are protected so its own traffic bypasses the tun
                // route and does not loop back into it.
                override fun protect(fd: Long): Boolean = this@TunnelService.protect(fd.toInt())
            }, store.splitConfigJson())
            // The client is assigned only after start returns, so tunnelUp() and the
            // notification's Disconnect button reflect a core that has really started.
            client = c

            // Если выбрана конкретная страна, а не "авто", сразу переключаемся на неё.
            val country = store.country()
            // A failed country selection is only logged, and the tunnel stays up on the core's own
            // choice.
            if (country != Store.AUTO) runCatching { c.select(country) }
                .onFailure { Journal.w(TAG, "страна $country не выбралась", it) }

            Journal.i(TAG, "туннель поднят" + if (country != Store.AUTO) ", страна $country" else "")
            updateNotification("Подключено")

            // Проверка уведомлений каждые 5 мин, пока туннель жив (в своём потоке).
            noticesHandler.removeCallbacks(noticesTick)
            // Removing the callbacks first keeps repeated starts from stacking parallel tick
            // chains. The first check runs after one full period, not at once.
            noticesHandler.postDelayed(noticesTick, NOTICES_EVERY_MS)
        } catch (t: Throwable) {
            Journal.e(TAG, "не удалось поднять туннель", t)
            lastError = errText(t, t.toString())
            // Сам отправить в Службу поддержки, не дожидаясь, пока юзер откроет чат.
            Support.autoReport(this, "Туннель не поднялся: $lastError")
            // Here client is still null, so stopTunnel treats the fd as not handed over and closes
            // it itself.
            stopTunnel()
            updateNotification("Не удалось подключиться")
        }
    }

    /**
     * Раздельный туннелинг по приложениям. «обход» (`except`) — выбранные приложения
     * идут НЕ через VPN. «только» (`only`) с целью `apps` — через VPN идут ТОЛЬКО
     * выбранные приложения. В остальных случаях своё приложение исключается из туннеля.
     */
    private fun applyAppSplit(builder: Builder, store: Store) {
        val apps = store.splitApps()
        val onlyApps = store.splitMode() == Store.MODE_ONLY && store.splitTarget() == Store.TARGET_APPS
        // "only" mode with an empty list falls to the else branch and tunnels every app except
        // this one.
        if (onlyApps && apps.isNotEmpty()) {
            var any = false
            for (pkg in apps) {
                runCatching { builder.addAllowedApplication(pkg) }.onSuccess { any = true }
                    .onFailure { Journal.w(TAG, "приложение $pkg не найдено", it) }
            }
            // For example, with two selected apps of which only one is installed, any becomes true
            // and the start continues.
            if (!any) throw IllegalStateException("Ни одно выбранное приложение не установлено")
        } else {
            // Себя из туннеля исключаем всегда.
            builder.addDisallowedApplication(packageName)
            if (store.splitMode() == Store.MODE_EXCEPT) {
                for (pkg in apps) runCatching { builder.addDisallowedApplication(pkg) }
                    .onFailure { Journal.w(TAG, "приложение $pkg не найдено", it) }
            }
        }
    }

    private fun stopTunnel() {
        noticesHandler.removeCallbacks(noticesTick)
        restartHandler.removeCallbacks(restartTick)
        // wasUp is captured before client is nulled, because it decides below who owns the fd.
        val wasUp = client != null
        if (wasUp) Journal.i(TAG, "туннель остановлен")
        try {
            client?.stop()
        } catch (t: Throwable) {
            Journal.e(TAG, "ошибка при остановке ядра", t)
        }
        client = null
        // When the core was running, the fd belongs to it and is only forgotten here, not closed.
        if (tunFd >= 0) {
            // Если ядро не стартовало, дескриптор никому не передан — закрываем сами.
            if (!wasUp) runCatching {
                ParcelFileDescriptor.adoptFd(tunFd).close()
            }.onFailure { Journal.e(TAG, "не закрылся дескриптор туннеля", it) }
            tunFd = -1
        }
    }

    /**
     * After a revoke the interface is no longer usable, so the service shuts down completely
     * instead of waiting for a reconnect.
     */
    override fun onRevoke() {
        // Система отозвала VPN (например, запущен другой VPN).
        stopTunnel()
        stopSelf()
    }

    override fun onDestroy() {
        // instance is cleared after stopTunnel, so the UI never sees a live instance after
        // teardown has begun.
        stopTunnel()
        instance = null
        super.onDestroy()
    }

    // -- нотификация --------------------------------------------------------

    private fun notification(text: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists under the same ID changes nothing, so calling
            // this on every update is harmless.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Состояние VPN", NotificationManager.IMPORTANCE_LOW)
                    .apply { description = "Показывает, подключён ли VPN, и кнопки управления" }
            )
        }
        val openIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("MileVel VPN")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(openIntent)
            .setOngoing(true)
        // Действия: [Отключить] или [Подключить], плюс [Выйти].
        if (client != null) {
            builder.addAction(action("Отключить", ACTION_DISCONNECT))
        } else {
            builder.addAction(action("Подключить", ACTION_CONNECT))
        }
        builder.addAction(action("Выйти", ACTION_QUIT))
        return builder.build()
    }

    private fun action(title: String, act: String): Notification.Action {
        // Each action gets its own request code, and FLAG_UPDATE_CURRENT refreshes an existing
        // PendingIntent for that action.
        val intent = PendingIntent.getService(
            this, act.hashCode(),
            Intent(this, TunnelService::class.java).setAction(act),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Action.Builder(0, title, intent).build()
    }

    private fun updateNotification(text: String) {
        // This reuses NOTIFICATION_ID and so replaces the foreground notification instead of
        // adding a second one.
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(text))
    }

    // -- уведомления (Notices) -----------------------------------------------

    /** Периодический запуск [Notices.check] в отдельном потоке. */
    private val noticesHandler = Handler(Looper.getMainLooper())
    private val noticesTick = object : Runnable {
        override fun run() {
            // Each tick starts a new thread, so Notices.check never blocks the main looper.
            Thread { Notices.check(this@TunnelService) }.start()
            // The runnable re-posts itself, and only removeCallbacks in startTunnel or stopTunnel
            // ends the chain.
            noticesHandler.postDelayed(this, NOTICES_EVERY_MS)
        }
    }
}
