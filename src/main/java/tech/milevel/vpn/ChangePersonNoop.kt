package tech.milevel.vpn

// Пустое действие после изменения человека.
private object ChangePersonNoop : () -> Unit { override fun invoke() {} }
