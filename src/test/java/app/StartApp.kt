package app

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start command (README): runs the app under Robolectric as the launcher does. Not part of the test run.
 * Launches the manifest's launcher activity, lets its delay pass, follows each activity it starts,
 * then saves target/start.png and prints the activity and the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        println("server stand-in: " + AppTestSupport.startServer())
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        var activity = AppTestSupport.launch(Class.forName(launcher.component!!.className).asSubclass(android.app.Activity::class.java), launcher)
        while (true) {
            // Each pass follows the activity that the current one starts, such as splash into auth
            // or main. A throw or a null within 5000 ms ends the chain.
            val started = runCatching { AppTestSupport.follow(activity, 5000) }.getOrNull() ?: break
            activity = started
        }
        // The condition never holds, so this always waits the full 2000 ms and its timeout failure
        // is discarded.
        runCatching { AppTestSupport.waitUntil(2000) { false } } // let the screen's own loading settle
        val root = activity.window.decorView
        // The qualifiers give 360 by 640 dp at xhdpi (2x), so the capture is 720 by 1280 px.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path resolves against the working directory of the run.
        val png = File("target/start.png")
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("activity: " + activity.javaClass.name)
        println("texts: " + AppTestSupport.texts(root))
        println("screenshot: " + png.absolutePath)
    }
}
