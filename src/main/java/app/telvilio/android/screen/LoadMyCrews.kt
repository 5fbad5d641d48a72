/*
 * Suspends until the client's myCrews call completes, then returns its list unchanged.
 */
package app.telvilio.android.screen

import app.telvilio.core.ApiClient
import app.telvilio.core.Crew

internal suspend fun loadMyCrews(client: ApiClient): List<Crew> {
    return client.myCrews()
}
