/*
 * Turns a view tree into indented text lines for test output and, where drawing works, saves a PNG
 * of it. lines walks only VISIBLE views, labels TextViews with non-blank text and clickable views
 * with a content description, puts children one step deeper under a labelled parent, and collects
 * texts from Compose semantics trees found on the way; describe prints those lines and then tries
 * savePng.
 */
package cn.galritra

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.robolectric.shadows.ShadowLooper

/** Prints what a screen shows (visible texts and controls) and, where drawing works, saves a PNG under target/screens. */
object ScreenPrinter {
    fun describe(activity: Activity, name: String): List<String> = describe(activity.window.decorView, name, activity.javaClass.simpleName)

    fun describe(root: View, name: String, owner: String = "dialog"): List<String> {
        val lines = lines(root)
        println("=== screen: $name ($owner) ===")
        lines.forEach(::println)
        savePng(root, name)
        return lines
    }

    /** The visible texts and controls under [root], indented by nesting. */
    fun lines(root: View): List<String> {
        // Runs pending main-looper work first so the tree reflects posted updates.
        ShadowLooper.idleMainLooper()
        val lines = mutableListOf<String>()
        fun walk(v: View, depth: Int) {
            if (v.visibility != View.VISIBLE) return
            val label = when {
                v is TextView && v.text.isNotBlank() -> "${v.javaClass.simpleName} \"${v.text}\""
                v.isClickable && v.contentDescription != null -> "${v.javaClass.simpleName} [${v.contentDescription}]"
                else -> null
            }
            if (label != null) lines += "  ".repeat(depth) + label
            // A Compose host is measured and laid out before its semantics tree is read, so the
            // nodes are current; its texts are listed at the host's depth.
            if (v is ViewRootForTest) composeTexts(v.apply { measureAndLayoutForTest() }.semanticsOwner.rootSemanticsNode).forEach { lines += "  ".repeat(depth) + "Compose \"$it\"" }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), if (label != null) depth + 1 else depth)
        }
        walk(root, 0)
        return lines
    }

    /**
     * Depth first: a node's Text values, then its editable text, then those of its children in
     * order.
     */
    private fun composeTexts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap(::composeTexts)

    private fun savePng(root: View, name: String) {
        runCatching {
            // A root not yet laid out has width 0 and no image is saved; runCatching also drops
            // any drawing or file-writing failure.
            val w = root.width.takeIf { it > 0 } ?: return
            val bitmap = Bitmap.createBitmap(w, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
