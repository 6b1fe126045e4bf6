package app.caltetor.stwrd.android

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.caltetor.stubs.AndroidKeyStoreStub
import app.caltetor.stubs.server.StubServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The app as its user meets it: MainActivity under Robolectric against the stand-in server (stubs/),
 * read and driven through its Compose semantics, as a finger and an eye would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val server = StubServer()
    protected lateinit var app: ActivityController<MainActivity>

    @Before
    fun startServerAndApp() {
        AndroidKeyStoreStub.install()
        System.setProperty("stwrd.server", server.start())
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun stopAppAndServer() {
        app.pause().stop().destroy()
        // Compose's UI dispatcher outlives the test: what it left queued runs now, before Robolectric drops the queue.
        shadowOf(Looper.getMainLooper()).idle()
        stopKoin()
        server.stop()
    }

    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    /** Open dialogs' nodes first, then the activity's; each measured first (Robolectric draws no frames, and lazy lists compose their items while measuring). */
    private fun nodes(): List<SemanticsNode> = (ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!! }.reversed() + app.get().window)
        .mapNotNull { composeRoot(it.decorView) }.flatMap { it.measureAndLayoutForTest(); it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.text(): String = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        config.getOrNull(SemanticsProperties.EditableText)?.text,
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).joinToString(" ")

    /** Lets the app run for [ms] of its clock: queued work, frames, and answers from the server. */
    protected fun settle(ms: Long = 50) {
        repeat((ms / 25).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            Thread.sleep(5)
        }
    }

    /** All texts on screen, one node a line. */
    protected fun screen(): String = nodes().map { it.text() }.filter { it.isNotBlank() }.joinToString("\n")

    protected fun shows(text: String): Boolean = nodes().any { text in it.text() }

    /** Lets the app run until [done] holds; after [seconds] fails with [failure]'s message. */
    protected fun waitUntil(seconds: Int = 20, failure: () -> String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000
        while (!done()) if (System.currentTimeMillis() < until) settle() else throw AssertionError(failure())
    }

    /** Waits until [text] shows (or, with [gone], no longer shows). */
    protected fun waitFor(text: String, gone: Boolean = false, seconds: Int = 20) =
        waitUntil(seconds, { "${if (gone) "still shown" else "not shown"}: $text\n--- screen ---\n${screen()}" }) { shows(text) != gone }

    /** Taps the control that shows [text] (the [index]-th of them; exact matches first); a disabled one ignores it. */
    protected fun tap(text: String, index: Int = 0) {
        waitFor(text)
        val node = (nodes().filter { it.text() == text }.ifEmpty { nodes().filter { text in it.text() } })[index]
        generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }
            .config.takeIf { SemanticsProperties.Disabled !in it }?.get(SemanticsActions.OnClick)?.action?.invoke()
        settle()
    }

    /** Pairs with the stand-in's first setup code and waits for the PIN pad. */
    protected fun pair() {
        type("Setup-Code", server.state.setupCodes.first())
        tap("Provisionieren")
        waitFor("Mit persönlicher PIN anmelden")
    }

    /** Types [pin] on the lock's pad. */
    protected fun enterPin(pin: String) = pin.forEach { tap(it.toString()) }

    /** Scrolls the lists on screen down until [text] shows (lists compose only the rows in view). */
    protected fun scrollTo(text: String) {
        repeat(10) {
            if (shows(text)) return
            nodes().filter { SemanticsActions.ScrollBy in it.config }.forEach { it.config[SemanticsActions.ScrollBy].action!!(0f, 300f) }
            settle()
        }
        waitFor(text)
    }

    /** Types [value] into the text field labelled or showing [label]. */
    protected fun type(label: String, value: String) {
        waitFor(label)
        nodes().first { label in it.text() && SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }
}
