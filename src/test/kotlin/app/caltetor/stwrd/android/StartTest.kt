package app.caltetor.stwrd.android

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: the app opens on pairing (saved as target/start-screen.png and .txt), and pairing reaches the lock. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    @Test
    fun opensOnPairingAndPairingReachesTheLock() {
        waitFor("Bar-Gerät einrichten")
        val view = app.get().window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        File("target/start-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File("target/start-screen.txt").writeText(screen())

        pair()
    }
}
