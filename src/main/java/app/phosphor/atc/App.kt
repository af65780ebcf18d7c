/*
 * Installs a process-wide uncaught-exception handler at application start. It overwrites one text
 * file in internal storage with the time, thread name, device model, Android release and a trimmed
 * stack trace, then passes the exception on to whichever handler was installed before.
 */
package app.phosphor.atc

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.util.Date

/** Crash capture: writes the last uncaught exception to filesDir/last-crash.txt,
 *  then hands it on to the previous handler. */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                crashFile(this).writeText(
                    buildString {
                        append(Date()).append(" on ").append(t.name).append('\n')
                        append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                            .append(" Android ").append(Build.VERSION.RELEASE).append('\n')
                        // The stack trace is cut to its first 6000 characters.
                        append(Log.getStackTraceString(e).take(6000))
                    }
                )
            }
            // When no earlier handler existed, nothing runs after the report is written.
            previous?.uncaughtException(t, e)
        }
    }

    companion object {
        fun crashFile(ctx: Context) = File(ctx.filesDir, "last-crash.txt")
    }
}
