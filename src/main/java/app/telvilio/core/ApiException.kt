/*
 * Exception holding a status code and an optional ApiError; for example, status 404 with a null
 * error gives the message "API 404: error".
 */
package app.telvilio.core

class ApiException(val status: Int, val error: ApiError?) : Exception("API $status: ${error?.error ?: "error"}")
