/*
 * Reads the code state's value at call time, trims surrounding whitespace, and joins the crew that
 * code names.
 */
package app.telvilio.android.screen

import androidx.compose.runtime.MutableState
import app.telvilio.core.ApiClient
import app.telvilio.core.Crew

internal suspend fun joinCrewByCode(client: ApiClient, code: MutableState<String>): Crew {
    return client.joinCrew(code.value.trim())
}
