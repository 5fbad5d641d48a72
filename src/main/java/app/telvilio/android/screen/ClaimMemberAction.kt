package app.telvilio.android.screen

import androidx.compose.runtime.MutableState
import app.telvilio.android.AppStore
import app.telvilio.core.Crew
import app.telvilio.core.CrewMember

/**
 * Zero-argument function object; claimMember gets arguments in constructor order, so firstState
 * precedes crew and member and six states follow.
 */
class ClaimMemberAction(val store: AppStore, val firstState: MutableState<*>, val crew: Crew, val member: CrewMember, val secondState: MutableState<*>, val thirdState: MutableState<*>, val fourthState: MutableState<*>, val fifthState: MutableState<*>, val sixthState: MutableState<*>, val seventhState: MutableState<*>) : () -> Any? {

    override fun invoke(): Any? {
        return claimMember(store, firstState, crew, member, secondState, thirdState, fourthState, fifthState, sixthState, seventhState)
    }
}
