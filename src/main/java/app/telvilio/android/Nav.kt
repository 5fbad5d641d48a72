/*
 * Keeps a back stack of screens, with its top mirrored in the Compose state current, so each
 * change recomposes Root. go pushes, tab resets the stack to one screen, back pops only while more
 * than one entry remains, and tabKey maps the current screen to a bottom-bar key.
 */
package app.telvilio.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// ─────────────── Navigation ───────────────
class Nav {
    private val stack = mutableListOf<Screen>(Screen.Home)
    var current by mutableStateOf<Screen>(Screen.Home); private set
    fun go(s: Screen) { stack += s; current = s }
    fun tab(s: Screen) { stack.clear(); stack += s; current = s }
    fun back(): Boolean {
        return if (stack.size > 1) { stack.removeAt(stack.size - 1); current = stack.last(); true } else false
    }
    fun replace(s: Screen) { if (stack.isNotEmpty()) stack[stack.size - 1] = s; current = s }
    /**
     * Keeps the current screen and leaves only the root of tab [key] below it, so back() returns
     * to that tab.
     */
    fun clearStack(key: String) {
        val root = when (key) { "rank" -> Screen.Ranking; "hist" -> Screen.History; "me" -> Screen.Me; else -> Screen.Home }
        // Example: with Pick current, "rank" gives [Ranking, Pick]; if current already is the
        // root, the stack is just [root].
        stack.clear(); stack += root; if (current != root) stack += current
    }
    val tabKey: String get() = when {
        current is Screen.Ranking || current is Screen.Rankings -> "rank"
        current is Screen.History || current is Screen.SessionView -> "hist"
        current is Screen.Me || current is Screen.Import || current is Screen.Crews || current is Screen.Friends -> "me"
        current is Screen.NewGame || current is Screen.Pick || current is Screen.Place || current is Screen.Start -> "plus"
        else -> "home"
    }
}
