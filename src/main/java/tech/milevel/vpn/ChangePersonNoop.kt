package tech.milevel.vpn

// Пустое действие после изменения человека.
internal object ChangePersonNoop : () -> Unit { override fun invoke() {} }
