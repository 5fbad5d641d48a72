package app.telvilio.android.screen

import androidx.compose.runtime.MutableState
import app.telvilio.android.AppStore
import app.telvilio.core.Crew
import app.telvilio.core.CrewMember

/**
 * Zero-argument function object; claimMember gets arguments in constructor order, so busy
 * precedes crew and member and six states follow.
 */
class ClaimMemberAction(val store: AppStore, val busy: MutableState<Boolean>, val crew: Crew, val member: CrewMember, val crews: MutableState<List<Crew>?>, val qrOf: MutableState<String?>, val mode: MutableState<String>, val err: MutableState<String?>, val joined: MutableState<Crew?>, val code: MutableState<String>) : () -> Any? {

    override fun invoke(): Any? {
        return claimMember(store, busy, crew, member, crews, qrOf, mode, err, joined, code)
    }
}
