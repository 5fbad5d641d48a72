package app.telvilio.android

import app.telvilio.core.ApiClient
import app.telvilio.core.Player
import app.telvilio.core.Profile

/** Push the player's name and avatar to the account profile. */
suspend fun ApiClient.pushProfile(me: Player): Profile = updateProfile(me.name, me.av)
