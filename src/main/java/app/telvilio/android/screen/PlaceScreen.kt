/*
 * Lets the user choose a place for a session by typing a name, taking a saved place or geocoder
 * name near the device's last known location, or reusing a past place. Pressing the location
 * button asks for coarse location only when it is not yet granted. locateHere then runs lookHere
 * off the main thread and stores the resulting Here, which decides what the current-place card
 * shows. Every choice goes through pick, which writes the name to the session and navigates back.
 * register first saves the name with the current coordinates to PlaceBook on this device and then
 * calls pick.
 */
package app.telvilio.android.screen

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.telvilio.android.AppStore
import app.telvilio.android.Nav
import app.telvilio.android.theme.Birch
import app.telvilio.android.ui.Card
import app.telvilio.android.ui.CardTitle
import app.telvilio.android.ui.GhostButton
import app.telvilio.android.ui.MetaText
import app.telvilio.android.ui.PrimaryButton
import app.telvilio.android.ui.Seg
import app.telvilio.android.ui.Segmented
import app.telvilio.android.ui.TopBar
import app.telvilio.android.ui.clickableNoRipple
import app.telvilio.android.ui.t
import app.telvilio.core.NEW_SESSION
import app.telvilio.core.Places
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * セッションの場所を選ぶ画面。名前の入力、今いる場所の近くの登録地・地名、前に使った場所から選べる。
 */
@Composable
fun PlaceScreen(app: AppStore, nav: Nav, sid: String) {
    // When no session or pending session exists for sid, the screen navigates back during
    // composition and draws nothing.
    val session = app.sessionOrPending(sid) ?: run { nav.back(); return }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded once from the session because remember has no keys, so later session changes never
    // overwrite what the user is typing.
    var place by remember { mutableStateOf(session.place) }
    // Stays null until a lookup finishes. lookHere always returns a Here, so after one lookup the
    // button state is not shown again on this screen.
    var here by remember { mutableStateOf<Here?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Set only when the permission prompt is refused and never cleared here, so the denial message
    // stays until the screen is left.
    var denied by remember { mutableStateOf(false) }
    var hereName by remember { mutableStateOf("") }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) locateHere(scope, { busy = it }, context, { here = it }) else denied = true
    }
    // The name is stored exactly as given, with no trimming, before navigating back.
    fun pick(name: String) { app.mutate { it.setPlace(sid, name) }; nav.back() }
    /** ここにいる = その地点に名前を付けてこの端末に残し、選ぶ。 */
    fun register(input: String) {
        // Trailing spaces are dropped, so " 河川敷 " is saved as "河川敷".
        val name = input.trim()
        val h = here ?: return
        // A blank name or a Here without coordinates makes register do nothing, with no message
        // shown.
        if (name.isNotEmpty() && h.lat != null && h.lng != null) {
            // Places.add returns a new book from the loaded one, and the whole book is written
            // back before tracking and pick, because pick navigates away.
            PlaceBook.save(context, Places.add(PlaceBook.load(context), name, h.lat, h.lng))
            app.track("place_register")
            pick(name)
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        TopBar(t("場所"), onBack = { nav.back() })
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The practice/competition choice is hidden while the session is still NEW_SESSION.
            if (sid != NEW_SESSION) {
                Card {
                    CardTitle(t("練習か大会か"))
                    val segs = listOf(Seg("練習", t("練習")), Seg("大会", t("大会")))
                    Segmented(segs, session.kind, { app.setKind(sid, it) })
                }
                Spacer(Modifier.height(12.dp))
            }
            Card {
                CardTitle(t("場所の名前"))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        Field(place, t("例: 代々木公園"), { place = it })
                    }
                    Spacer(Modifier.width(8.dp))
                    Box(Modifier.width(88.dp), contentAlignment = Alignment.TopStart) {
                        // The field text is passed to pick unchanged, even when it is empty.
                        PrimaryButton(t("決定"), onClick = { pick(place) })
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Card {
                CardTitle(t("今いる場所"))
                val h = here
                // The branches are checked in order, so a running lookup hides the denial message
                // and a denial hides the button.
                when {
                    busy -> MetaText(t("位置を調べています…"))
                    denied -> MetaText(t("位置情報が使えません。設定で許可するか、名前を入れてください。"))
                    h == null -> {
                        GhostButton(t("今いる場所を使う"), Modifier.fillMaxWidth(), true, onClick = {
                            if (ContextCompat.checkSelfPermission(
                                    context, Manifest.permission.ACCESS_COARSE_LOCATION,
                                ) == PackageManager.PERMISSION_GRANTED
                            ) {
                                // When permission is already granted, the prompt is skipped and
                                // the lookup starts directly.
                                locateHere(scope, { busy = it }, context, { here = it })
                            } else {
                                ask.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
                            }
                        })
                        Spacer(Modifier.height(6.dp))
                        MetaText(
                            t("押したときだけ位置情報を使います。登録した場所の位置はこの端末の中だけに保存し、送信しません。"),
                            bottomPadding = 12,
                        )
                    }
                    // lookHere leaves both coordinates null when no provider had a last known
                    // location.
                    h.lat == null || h.lng == null -> MetaText(t("位置がわかりませんでした"))
                    else -> {
                        // The on-device book is read again on each recomposition of this branch.
                        val book = PlaceBook.load(context)
                        val near = Places.near(book, h.lat, h.lng)
                        if (near.isEmpty()) {
                            MetaText(t("この近くに登録した場所はありません。名前を付けて登録できます。"))
                        } else {
                            // Names and labels both come from the same near list, so index i of
                            // one matches index i of the other.
                            PlaceRows(
                                near.map { it.place.name },
                                labels = near.map { Places.label(it.meters) },
                                onPick = ::pick,
                            )
                            Spacer(Modifier.height(10.dp))
                            SubHead(t("ここに新しく名前を付ける"))
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                Field(hereName, t("例: 河川敷グラウンド"), { hereName = it })
                            }
                            Spacer(Modifier.width(8.dp))
                            Box(Modifier.width(88.dp), contentAlignment = Alignment.TopStart) {
                                PrimaryButton(t("登録"), onClick = { register(hereName) })
                            }
                        }
                        // Geocoder names are registered with the current coordinates, so tapping
                        // one saves it like a typed name.
                        if (h.names.isNotEmpty()) {
                            Spacer(Modifier.height(12.dp))
                            SubHead(t("近くの地名（押すとその名前で登録）"))
                            PlaceRows(h.names, onPick = { register(it) })
                        }
                    }
                }
            }
            // Recomputed on every recomposition, and the card is omitted when the list is empty.
            val past = app.store.pastPlaces(8)
            if (past.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Card {
                    CardTitle(t("前に使った場所"))
                    PlaceRows(past, onPick = ::pick)
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * A muted 13sp extra-bold heading for the sub-sections inside the current-place card.
 */
@Composable
private fun SubHead(text: String) =
    androidx.compose.material3.Text(
        text, color = Birch.muted, fontSize = 13.sp,
        fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold,
    )

/**
 * 名前の行を下罫線で区切って並べ、押すとその名前を選ぶ。labels があれば同じ位置のものを右に添える。
 */
@Composable
private fun PlaceRows(names: List<String>, labels: List<String> = emptyList(), onPick: (String) -> Unit) {
    // Dividers go only between rows, so three names get two dividers.
    names.forEachIndexed { index, name ->
        Row(
            Modifier.fillMaxWidth()
                .clickableNoRipple { onPick(name) }
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            androidx.compose.material3.Text(
                name, Modifier.weight(1f), color = Birch.ink, fontSize = 15.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                maxLines = 1,
            )
            // getOrNull lets labels be shorter than names or empty, and rows without a label show
            // only the name.
            labels.getOrNull(index)?.let {
                androidx.compose.material3.Text(
                    it, color = Birch.muted, fontSize = 13.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                )
            }
        }
        if (index < names.size - 1) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(Birch.line))
        }
    }
}

/** 調べている間は busy を立て、IO スレッドで lookHere を呼んで結果を渡す。 */
private fun locateHere(
    scope: CoroutineScope, busy: (Boolean) -> Unit, context: android.content.Context, set: (Here?) -> Unit,
) {
    // busy is raised before the coroutine starts, so the card switches to the waiting message at
    // once.
    busy(true)
    scope.launch {
        // The provider and Geocoder calls can block, so they run on the IO dispatcher.
        val result = withContext(Dispatchers.IO) { lookHere(context) }
        set(result)
        busy(false)
    }
}

/**
 * 最後に分かっている位置と、その近くの地名（数字を含まない地物名・市区町村・通り）を Geocoder で調べる。
 */
private fun lookHere(ctx: android.content.Context): Here {
    val mgr = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Each provider is tried, a throwing or empty provider is skipped, and the newest fix wins.
    // With a network fix taken at time 100 and a GPS fix at time 200, the GPS fix is used.
    val last = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER)
        .mapNotNull { provider -> try { mgr.getLastKnownLocation(provider) } catch (_: Throwable) { null } }
        .maxByOrNull { it.time }
    val lat = last?.latitude
    val lng = last?.longitude
    // With no fix, both coordinates are null and no names are looked up.
    if (last == null) return Here(lat, lng, emptyList())
    val names = run {
        // Without a Geocoder service the coordinates are still returned, but with no names.
        if (!Geocoder.isPresent()) return@run emptyList<String>()
        val found: List<Address> = try {
            // Asks for up to five addresses in Japanese. A null result or any exception becomes an
            // empty list.
            Geocoder(ctx, Locale.JAPAN).getFromLocation(last.latitude, last.longitude, 5) ?: emptyList()
        } catch (_: Throwable) { null } ?: emptyList()
        buildList {
            for (a in found) {
                val feature = a.featureName
                // Feature names containing any digit, such as "1-2", are skipped.
                if (!feature.isNullOrBlank() && feature.none { it.isDigit() }) add(feature)
                // Locality and sub-locality are joined with no separator, so "渋谷区" and "神南" give
                // "渋谷区神南". Either one alone is used when the other is null.
                listOfNotNull(a.locality, a.subLocality).joinToString("").takeIf { it.isNotBlank() }?.let { add(it) }
                a.thoroughfare?.takeIf { it.isNotBlank() }?.let { add(it) }
            }
        }.distinct().take(6)
    }
    return Here(lat, lng, names)
}

/**
 * Unlike locateHere, this does not switch dispatchers, so the blocking lookup runs on whatever
 * dispatcher the caller is using.
 */
internal suspend fun look(ctx: Context): Here? = lookHere(ctx)
