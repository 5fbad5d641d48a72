/*
 * Sends a friend request using the entered code with surrounding whitespace trimmed, and returns
 * the resulting Friend.
 */
package app.telvilio.android.screen

import androidx.compose.runtime.MutableState
import app.telvilio.core.ApiClient
import app.telvilio.core.Friend

internal suspend fun ApiClient.sendFriendRequest(friendCode: MutableState<String>): Friend =
    requestFriend(friendCode.value.trim())
