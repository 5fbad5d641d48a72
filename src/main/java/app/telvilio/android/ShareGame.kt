package app.telvilio.android

import app.telvilio.core.ApiClient

/** No-op client call; completes with Unit. */
suspend fun ApiClient.shareGame(): Unit = Unit
