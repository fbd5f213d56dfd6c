package tech.milevel.vpn

// Подсказка к шагу: сам шаг, её версия и кикер — надпись над заголовком.
class HintEntry(
    val step: HintStep,
    val version: String,
    val kicker: String,
)
