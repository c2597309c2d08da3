package ru.elmevio.task

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.supabase.SupabaseStandIn

/**
 * The app's start here: `mvn -o -B test -Dtest=AppStart` starts the Supabase stand-in (or, with
 * -Delmevio.supabase.url=<url>, uses the one there), opens MainActivity under Robolectric, prints the
 * texts on the screen and writes the screen to target/app-start.png (-Dappstart.png=<file> for another place).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [NoCredentialProvider::class])
class AppStart {
    /**
     * The empty rule launches nothing itself; it reaches the composition of the activity that
     * start builds.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Fails the test if any node still shows the loading text after 30 seconds.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Загрузка…").fetchSemanticsNodes().isEmpty() }
        compose.waitForIdle()
        println("Texts on the screen:")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::printTexts)
        val metrics = activity.resources.displayMetrics
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        // Every window (the activity's, then any dialog's over a dimmed screen), centred as the system would.
        for ((index, view) in windowViews().withIndex()) {
            // Every window after the first is drawn over a translucent black layer, so dialogs
            // appear over a dimmed screen.
            if (index > 0) canvas.drawColor(0x66000000)
            canvas.save()
            // Centring example: a 600-pixel-wide dialog on a 720-pixel-wide bitmap is shifted
            // right by 60.
            canvas.translate((bitmap.width - view.width) / 2f, (bitmap.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        val file = File(System.getProperty("appstart.png", "target/app-start.png")).absoluteFile
        // PNG is lossless, so the quality of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture of the screen: $file")
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrElseNullable(SemanticsProperties.Text) { null }?.forEach { println("  $it") }
        // Field contents are bracketed to tell them apart from labels, and empty fields are
        // skipped.
        node.config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.let { if (it.isNotEmpty()) println("  [$it]") }
        node.children.forEach(::printTexts)
    }

    @Suppress("UNCHECKED_CAST")
    private fun windowViews(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        // mViews is a hidden field reached by reflection; toList copies it so the drawing loop
        // works on a snapshot.
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            if (System.getProperty("elmevio.supabase.url") == null) SupabaseStandIn.shared()
        }
    }
}
