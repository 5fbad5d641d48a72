/*
 * Adds a 2xx success check on HttpStatusCode and a private helper that reads a response body as
 * type T.
 */
package app.telvilio.core

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode

internal fun HttpStatusCode.isSuccess(): Boolean = value in 200 until 300

private suspend inline fun <reified T> HttpResponse.bodyOrThrow(): T = body()
