package tech.milevel.vpn

/** Подсказки одного выпуска: его версия и шаги в порядке показа. */
class HintSet(val version: String, val steps: List<HintStep>)
