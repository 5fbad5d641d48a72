/*
 * Fetches the user's own profile and friend list as one pair.
 */
package app.telvilio.android.screen

import app.telvilio.core.ApiClient
import app.telvilio.core.Friend
import app.telvilio.core.Profile

// 自分のプロフィールと友だち一覧を順に取得
internal suspend fun ApiClient.loadProfileAndFriends(): Pair<Profile, List<Friend>> {
    // myProfile() finishes before friends() starts, and if either one throws, no pair is returned.
    return myProfile() to friends()
}
