package app.telvilio.core

import kotlinx.serialization.Serializable

/** クラウド同期のスナップショット。state が無い場合は null。 */
@Serializable
data class SyncState(val version: Long, val updatedAt: String, val state: AppState? = null)
