package app.telvilio.core

import kotlinx.serialization.Serializable

/** Match rules: `goal` points, `misses` limit and `turns` count. */
@Serializable
data class Rules(val goal: Int = 50, val misses: Int = 3, val turns: Int = 0)
