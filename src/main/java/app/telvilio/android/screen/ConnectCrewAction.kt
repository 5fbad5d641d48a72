/*
 * Binds the store and four states into a zero-argument function object, so a caller can run
 * connectCrew later without passing anything.
 */
package app.telvilio.android.screen

import androidx.compose.runtime.MutableState
import app.telvilio.android.AppStore
import app.telvilio.core.Crew

class ConnectCrewAction(val store: AppStore, val busy: MutableState<Boolean>, val err: MutableState<String?>, val code: MutableState<String>, val joined: MutableState<Crew?>) : () -> Any? {

    override fun invoke(): Any? {
        // Arguments go in the order connectCrew takes them, which differs from constructor order.
        return connectCrew(store, busy, err, code, joined)
    }
}
