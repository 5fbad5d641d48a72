package app.telvilio.android.replay

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.inspector.WindowInspector
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.TextStyle
import app.telvilio.core.WireNode
import java.lang.reflect.Field
import kotlin.math.roundToInt

/**
 * Reads the live Compose semantics tree of every window and flattens it to tagged [WireNode]s in
 * one buffer. No Bitmap is ever produced.
 */
object ReplayCapture {
    /**
     * Upper bound on emitted nodes per frame, background node included. Each walk call checks the
     * count before adding at most one node, so a frame never exceeds it.
     */
    private const val MAX = 600

    /** Screen background color (ARGB), set by [ReplayThemeBackground]. */
    @Volatile
    var screenBg: Long? = null

    /** One frame of the activity's windows, or null when it has no window or decor yet. */
    fun capture(activity: Activity): Frame? {
        val win = activity.window ?: return null
        val decor = win.peekDecorView() ?: return null
        return capture(decor, windowRoots(decor))
    }

    /**
     * Builds the wire coordinates (dp) against [decor]'s frame, so [roots] may live in their own
     * windows at an offset. Returns null while [decor] has no size.
     */
    fun capture(decor: View, roots: List<View>): Frame? {
        // A decor that is not laid out yet has no size. Returning null skips the frame instead of
        // emitting an empty canvas.
        if (decor.width == 0 || decor.height == 0) return null
        val d = decor.resources.displayMetrics.density
        // Pixels are converted to dp and rounded: 1080 px at density 2.625 is 411.4, giving 411.
        val w = (decor.width / d).roundToInt()
        val h = (decor.height / d).roundToInt()
        val buf = ArrayList<WireNode>(256)
        screenBg?.let { buf.add(WireNode("bg", 0, 0, w, h, "box", null, null, it)) }

        // Both locations are in on-screen pixels. Subtracting the decor's origin makes each root's
        // offset relative to the decor canvas.
        val decorRaw = IntArray(2); decor.getLocationOnScreen(decorRaw)
        val rootRaw = IntArray(2)
        // The first Compose root of the first window keeps bare node ids; every other root takes a
        // "wI.J:" prefix so node ids cannot collide across roots.
        for ((i, root) in roots.withIndex()) {
            root.getLocationOnScreen(rootRaw)
            // Offset of this root from the decor in dp, so its nodes land on the decor's canvas.
            val ox = (rootRaw[0] - decorRaw[0]) / d
            val oy = (rootRaw[1] - decorRaw[1]) / d
            val composeRoots = ArrayList<ViewRootForTest>(2)
            findComposeRoots(root, composeRoots)
            for ((j, cr) in composeRoots.withIndex()) {
                // For example, the second Compose root in window 2 gets "w2.1:", so its node 7
                // becomes "w2.1:7".
                val prefix = if (i == 0 && j == 0) "" else "w$i.$j:"
                walk(cr.semanticsOwner.unmergedRootSemanticsNode, d, ox, oy, prefix, buf)
            }
        }
        return Frame(w, h, buf)
    }

    /**
     * Every window to capture: the decor's root view first, then the other attached, visible
     * window roots. Before API 29 only the decor's root view is returned.
     */
    fun windowRoots(decor: View): List<View> {
        val decorRoot = decor.rootView
        // WindowInspector needs API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return listOf(decorRoot)
        // If the inspector call fails, only the decor is captured, as on older APIs.
        val globals = runCatching { WindowInspector.getGlobalWindowViews() }.getOrNull()
            ?: return listOf(decorRoot)
        val out = ArrayList<View>(globals.size + 1)
        out.add(decorRoot)
        for (g in globals) {
            // The decor root is already first and is compared by identity, so it is never added
            // twice. Hidden or detached windows are left out.
            if (g === decorRoot || !g.isAttachedToWindow || g.windowVisibility != View.VISIBLE || !g.isShown) {
                continue
            }
            out.add(g)
        }
        return out
    }

    // Collect every [ViewRootForTest] under [v], without descending into one. Views only count when VISIBLE.
    private fun findComposeRoots(v: View, out: MutableList<ViewRootForTest>) {
        if (v.visibility != View.VISIBLE) return
        // Views inside a Compose root are not searched further.
        if (v is ViewRootForTest) { out.add(v); return }
        if (v is ViewGroup) for (i in 0 until v.childCount) findComposeRoots(v.getChildAt(i), out)
    }

    private fun walk(n: SemanticsNode, d: Float, ox: Float, oy: Float, prefix: String, out: MutableList<WireNode>) {
        // Once the budget is full, this node and its whole subtree are dropped.
        if (out.size >= MAX) return
        val li = n.layoutInfo
        // Unplaced or detached nodes are skipped together with their children.
        if (!li.isPlaced || !li.isAttached) return
        val cfg = n.config
        val b = n.boundsInWindow // px in the node's own window → dp on the decor canvas + overlay offset
        val x = (b.left / d + ox).roundToInt()
        val y = (b.top / d + oy).roundToInt()
        // Size is the pixel span rounded once: 101 px wide at density 2 is 50.5, which rounds to
        // 51.
        val w = ((b.right - b.left) / d).roundToInt()
        val h = ((b.bottom - b.top) / d).roundToInt()
        // Only nodes with a positive area are emitted.
        val hasArea = w > 0 && h > 0
        // Base-window ids keep their bare decimal (prefix=""); other roots prefix theirs.
        val idBase = if (prefix.isEmpty()) n.id.toString() else prefix + n.id

        // Masked subtree: emit one blank rect and never serialize its content.
        if (cfg.getOrNull(ReplayMaskKey) != null) {
            if (hasArea) out.add(WireNode(idBase, x, y, w, h, "masked"))
            return // prune: children are skipped
        }
        // Editable and password fields: never emit their text or their children.
        val isInput = cfg.contains(SemanticsProperties.EditableText) || cfg.contains(SemanticsProperties.Password)
        if (isInput) {
            // Only the field's bounds and background color are emitted. Its text is never read.
            if (hasArea) out.add(WireNode(idBase, x, y, w, h, "input", null, null, colors(n).bg))
            return
        }
        val role = cfg.getOrNull(SemanticsProperties.Role)
        // Images: emit one shape-only marker and skip their children.
        if (role == Role.Image) {
            if (hasArea) out.add(WireNode(idBase, x, y, w, h, "image"))
            return
        }

        if (hasArea) {
            // Several text entries are joined by newlines. An empty result becomes null, so it
            // does not count as text.
            val text = cfg.getOrNull(SemanticsProperties.Text)?.joinToString("\n") { it.text }?.takeIf { it.isNotEmpty() }
            val desc = cfg.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.takeIf { it.isNotEmpty() }
            val toggle = cfg.getOrNull(SemanticsProperties.ToggleableState)
            val hasText = text != null || desc != null

            // Branch order matters. An explicit role wins over toggle state, and toggle state wins
            // over a click action, so a Switch with a toggle state is "switch", not "checkbox".
            val rt = when {
                role == Role.Button || role == Role.DropdownList -> "button"
                role == Role.Switch -> "switch"
                role == Role.Checkbox -> "checkbox"
                role == Role.RadioButton -> "radio"
                role == Role.Tab -> "tab"
                toggle != null -> "checkbox" // toggleable without a matching role
                // clickable without a role (a card/row) → tappable.
                cfg.contains(SemanticsActions.OnClick) -> "button"
                hasText -> "text"
                else -> null // pure container: emitted only with a background, children still walked
            }
            val c = colors(n)
            if (rt != null || c.bg != null) {
                // Prefer the user-visible text; fall back to the content description, then the toggle state.
                val label = when {
                    text != null -> text
                    desc != null -> desc
                    // Any state other than On, Indeterminate included, is labeled "off".
                    toggle != null -> if (toggle == ToggleableState.On) "on" else "off"
                    else -> null
                }
                out.add(WireNode(idBase, x, y, w, h, rt ?: "box", label, c.fg, c.bg))
            }
        }
        for (ch in n.children) walk(ch, d, ox, oy, prefix, out)
    }

    // Text and background colors read reflectively from the node's modifier elements; the first
    // hit of each wins.
    private fun colors(n: SemanticsNode): Colors {
        // If modifier info cannot be read, the node is treated as having no colors.
        val infos = runCatching { n.layoutInfo.getModifierInfo() }.getOrNull() ?: return NONE
        var bg: Long? = null
        var fg: Long? = null
        for (info in infos) {
            val el = info.modifier
            // Lookups are cached per class, EMPTY results included, so reflection runs once per
            // element class.
            val acc = accessors.getOrPut(el.javaClass) { ModifierAccessors.of(el.javaClass) }
            // The field holds a packed Color value. Alpha is the top byte of the ARGB, so
            // 0x00FFFFFF counts as no background.
            acc.bg?.let { f ->
                if (bg == null) bg = runCatching { argb(Color(f.getLong(el).toULong())) }.getOrNull()
                    // A fully transparent background counts as no background.
                    ?.takeIf { it ushr 24 != 0L }
            }
            // Text color: the element's ColorProducer when it yields a color, else its TextStyle color.
            acc.style?.let { sf ->
                if (fg == null) {
                    val producer = acc.color?.get(el) as? ColorProducer
                    val fixed = producer?.invoke()?.takeIf { it != Color.Unspecified }
                        ?: (sf.get(el) as? TextStyle)?.color
                    // argb yields null for Unspecified, so fg stays null and a later text element
                    // may still supply a color.
                    fg = argb(fixed ?: Color.Unspecified)
                }
            }
            // Scanning stops once both colors are found, so earlier elements win.
            if (bg != null && fg != null) break
        }
        return if (bg == null && fg == null) NONE else Colors(fg, bg)
    }

    // Reflective fields of one modifier element class, resolved once per class.
    // Declared-field only — read ONE concrete class, never walk up a hierarchy.
    private class ModifierAccessors(val bg: Field?, val style: Field?, val color: Field?) {
        companion object {
            private val EMPTY = ModifierAccessors(null, null, null)
            /**
             * Any reflection failure yields EMPTY, which is cached like any other result.
             */
            fun of(k: Class<*>): ModifierAccessors = runCatching {
                when (k.name) {
                    "androidx.compose.foundation.BackgroundElement" -> {
                        val f = k.getDeclaredField("color").also { it.isAccessible = true }
                        // The getLong read needs a primitive long field. Other field types get no
                        // accessor.
                        if (f.type == Long::class.javaPrimitiveType) ModifierAccessors(f, null, null) else EMPTY
                    }
                    "androidx.compose.foundation.text.modifiers.TextAnnotatedStringElement",
                    "androidx.compose.foundation.text.modifiers.TextStringSimpleElement" -> {
                        val s = k.getDeclaredField("style").also { it.isAccessible = true }
                        // The color field is optional. Without it, only the TextStyle color is
                        // used.
                        val c = runCatching { k.getDeclaredField("color").also { it.isAccessible = true } }.getOrNull()
                        ModifierAccessors(null, s, c)
                    }
                    else -> EMPTY
                }
            }.getOrDefault(EMPTY)
        }
    }

    private class Colors(val fg: Long?, val bg: Long?)
    private val NONE = Colors(null, null)
    private val accessors = HashMap<Class<*>, ModifierAccessors>()

    /**
     * Width and height are in dp, the same units as node coordinates.
     */
    class Frame(val w: Int, val h: Int, val nodes: List<WireNode>)
}
