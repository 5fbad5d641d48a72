/*
 * Binds the store, a crew and four states into a one-argument function object that forwards the
 * chosen CrewTier to crewTierChosen.
 */
package app.telvilio.android.screen

import androidx.compose.runtime.MutableState
import app.telvilio.android.AppStore
import app.telvilio.core.Crew
import app.telvilio.core.CrewTier

class CrewTierChosenAction(val store: AppStore, val crew: Crew, val firstState: MutableState<Boolean>, val secondState: MutableState<String?>, val thirdState: MutableState<List<Crew>?>, val fourthState: MutableState<Crew?>) : (CrewTier) -> Any? {

    override fun invoke(tier: CrewTier): Any? {
        // The tier is passed last, after the captured values, which keep their constructor order.
        return crewTierChosen(store, crew, firstState, secondState, thirdState, fourthState, tier)
    }
}
