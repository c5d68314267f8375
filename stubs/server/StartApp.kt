/*
 * Starts the app as a user would, with Robolectric as its host: the replacement server first, then the launcher
 * activity, pointed at that server. It prints what the first screen shows, then stops.
 */
package stubserver

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalmetro.boxstormmobile.PreferenceManager
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.system.exitProcess

object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        // What a device reports and Robolectric's settings for these machines; see the pom's surefire setup.
        System.setProperty("java.vm.name", "Dalvik")
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        val server = StubServer().start()
        System.setProperty("stub.server.url", server.url)
        println("Replacement server: ${server.url}")
        val result = JUnitCore.runClasses(Launcher::class.java)
        result.failures.forEach { println(it.trace) }
        server.stop()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager(app).serverUrl = System.getProperty("stub.server.url")
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(android.app.Activity::class.java), intent)
            .setup().get()
        println("First screen: ${activity.javaClass.simpleName}")
        fun show(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
            if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
        }
        show(activity.window.decorView)
    }
}
