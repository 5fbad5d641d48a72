/*
 * Unfriends someone by passing their userId to removeFriend.
 */
package app.telvilio.android.screen

import app.telvilio.core.ApiClient
import app.telvilio.core.Friend

// 友だちを解除
internal suspend fun ApiClient.removeFriendFromList(f: Friend) {
    removeFriend(f.userId)
}
