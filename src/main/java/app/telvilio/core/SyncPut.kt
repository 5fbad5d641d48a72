package app.telvilio.core

import kotlinx.serialization.Serializable

/** 同期の保存リクエスト。baseVersion = 最後に pull/push で得た version。 */
@Serializable
data class SyncPut(val baseVersion: Long, val state: AppState)
