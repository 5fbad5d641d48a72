package app.telvilio.android

import app.telvilio.core.ApiClient
import app.telvilio.core.Crew

/** Fetch the user's crews. */
suspend fun ApiClient.refreshCrews(): List<Crew> = myCrews()
