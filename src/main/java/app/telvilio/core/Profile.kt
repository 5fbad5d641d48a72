package app.telvilio.core

import kotlinx.serialization.Serializable

// 表示プロフィール。userId 紐付き。
@Serializable
data class Profile(
    val userId: String,
    val name: String = "",
    val av: String? = null,   // アバター絵文字
    val code: String = "",    // フレンドコード
)
