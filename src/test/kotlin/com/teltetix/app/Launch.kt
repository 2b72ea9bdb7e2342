/*
 * The start: plays the host's part in Robolectric. It asks the PackageManager for the manifest's
 * launcher intent, builds the activity it names, runs it to resumed and prints what shows.
 * Run with: mvn -q test -Dtest=Launch
 */
package com.teltetix.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val layers = (content.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        println("launched ${intent.component!!.flattenToShortString()}")
        println("loaded ${shadowOf(layers.getChildAt(0) as WebView).lastLoadedUrl}")
        listOf("web", "error panel", "progress strip", "splash", "privacy cover").forEachIndexed { i, name ->
            println("$name: ${if (layers.getChildAt(i).visibility == View.VISIBLE) "visible" else "hidden"}")
        }
    }
}
