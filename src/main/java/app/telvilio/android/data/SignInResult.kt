package app.telvilio.android.data

import app.telvilio.core.AppState

/**
 * A completed sign-in: whether it [switched] accounts, and the [server] state.
 */
class SignInResult(val switched: Boolean, val server: AppState)
