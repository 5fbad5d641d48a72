package app.telvilio.core

// 打法
data class PlayType(val id: String, val name: String, val tag: String)
