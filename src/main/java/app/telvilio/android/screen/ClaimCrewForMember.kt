/*
 * Sends the crew's id and the member's pid to the client's claim call and returns the Crew it
 * gives back.
 */
package app.telvilio.android.screen

import app.telvilio.core.ApiClient
import app.telvilio.core.Crew
import app.telvilio.core.CrewMember

internal suspend fun claimCrewForMember(client: ApiClient, crew: Crew, m: CrewMember): Crew {
    return client.claimCrew(crew.id, m.pid)
}
