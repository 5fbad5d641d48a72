package app.telvilio.android.screen

import android.content.Context

/**
 * Wraps lookHere, and the result may be null.
 */
internal suspend fun look(ctx: Context): Here? = lookHere(ctx)
