package app.telvilio.android.screen

import androidx.compose.runtime.MutableState
import app.telvilio.android.AppStore

/**
 * Zero-argument function object that calls connectCrew with the captured store and four states on
 * every invocation.
 */
class ConnectCrewAction(val store: AppStore, val firstState: MutableState<*>, val secondState: MutableState<*>, val thirdState: MutableState<*>, val fourthState: MutableState<*>) : () -> Any? {

    override fun invoke(): Any? {
        return connectCrew(store, firstState, secondState, thirdState, fourthState)
    }
}
