package app.telvilio.android.screen

import app.telvilio.core.ApiClient
import app.telvilio.core.Friend

// 申請を承認（拒否は removeFriend を使う）
internal suspend fun ApiClient.acceptFriendRequest(f: Friend): Friend = acceptFriend(f.userId)
