package app.telvilio.android

import app.telvilio.core.ApiClient

/** No-op client call; completes with Unit. */
suspend fun ApiClient.joinLive(): Unit = Unit
