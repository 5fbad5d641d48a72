package app.telvilio.android.data

import app.telvilio.core.AppState

/**
 * A completed sign-in: whether it [switched] accounts, and the [server] state (null when unchanged).
 */
class SignInResult(val switched: Boolean, val server: AppState?)
