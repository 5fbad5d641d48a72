/*
 * Wraps the name, the roster and the nullable mePid in one CrewCreate and returns the Crew that
 * createCrew gives back.
 */
package app.telvilio.android.screen

import app.telvilio.core.ApiClient
import app.telvilio.core.Crew
import app.telvilio.core.CrewCreate
import app.telvilio.core.CrewMember

internal suspend fun createCrewFromRoster(client: ApiClient, name: String, roster: List<CrewMember>, mePid: String?): Crew {
    return client.createCrew(CrewCreate(name, roster, mePid))
}
