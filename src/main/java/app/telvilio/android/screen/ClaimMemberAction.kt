package app.telvilio.android.screen

import androidx.compose.runtime.MutableState
import app.telvilio.android.AppStore
import app.telvilio.core.Crew
import app.telvilio.core.CrewMember

/**
 * Zero-argument function object; claimMember gets arguments in constructor order, so firstState
 * precedes crew and member and six states follow.
 */
class ClaimMemberAction(val store: AppStore, val firstState: MutableState<Boolean>, val crew: Crew, val member: CrewMember, val secondState: MutableState<List<Crew>?>, val thirdState: MutableState<String?>, val fourthState: MutableState<String>, val fifthState: MutableState<String?>, val sixthState: MutableState<Crew?>, val seventhState: MutableState<String>) : () -> Any? {

    override fun invoke(): Any? {
        return claimMember(store, firstState, crew, member, secondState, thirdState, fourthState, fifthState, sixthState, seventhState)
    }
}
