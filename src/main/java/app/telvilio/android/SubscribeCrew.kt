package app.telvilio.android

import app.telvilio.core.ApiClient
import app.telvilio.core.Crew
import app.telvilio.core.CrewPlanReq

/** Attach a plan to a crew. */
suspend fun ApiClient.subscribeCrew(crew: Crew, req: CrewPlanReq): Crew = crewPlan(crew.id, req)
