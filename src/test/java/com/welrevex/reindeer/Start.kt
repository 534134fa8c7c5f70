package com.welrevex.reindeer

import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import relay.RootServer

// Opens the launcher activity as the host would, with the root-server stand-in up, and returns
// the report once it is on screen; each progress line shown goes to onProgress.
fun showReport(onProgress: (String) -> Unit = {}): String = RootServer().use {
    val activity = Robolectric.setupActivity(MainActivity::class.java)
    val progress = activity.findViewById<TextView>(R.id.progress)
    val report = activity.findViewById<TextView>(R.id.report)
    var shown = ""
    val end = System.currentTimeMillis() + 60_000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        if (progress.text.toString() != shown) onProgress(progress.text.toString().also { shown = it })
        if (report.text.isNotEmpty()) break
        Thread.sleep(20)
    } while (System.currentTimeMillis() < end)
    report.text.toString()
}

// The README's start command: runs the app in Robolectric and prints what the screen shows.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() = println(showReport { println(it) })
}
