package app.telvilio.core

import kotlinx.serialization.Serializable

// プロフィール更新の送信内容。
@Serializable
data class ProfileUpdate(
    val name: String,
    val av: String? = null,
)
