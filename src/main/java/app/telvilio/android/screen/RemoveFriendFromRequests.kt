package app.telvilio.android.screen

import app.telvilio.core.ApiClient
import app.telvilio.core.Friend

// 友だちから削除
internal suspend fun ApiClient.removeFriendFromRequests(f: Friend) { removeFriend(f.userId) }
