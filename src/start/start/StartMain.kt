/*
 * Runs the app interactively by wrapping the session in a JUnit test, so that the Robolectric
 * runner, the screen qualifiers and native graphics apply to it. main hands StartSession to
 * JUnitCore and turns the result into the exit code. The test starts BackendServer, publishes its
 * url as the available.hostUrl property, registers PhoneBookProvider and fills it from a file,
 * then launches Host. Each input line is split into a command word and the rest, then passed to
 * one Host method. An exception is printed without ending the loop, and end of input or quit stops
 * the backend.
 */
package start

import backend.BackendServer
import device.PhoneBookProvider
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: runs the app as its users do. Starts the backend stand-in on loopback, opens the launcher activity
 * under Robolectric, then reads one command a line from standard input and answers on standard output.
 */
fun main(args: Array<String>) {
    // Going through JUnitCore, rather than calling run directly, lets RobolectricTestRunner build
    // the Android environment that the session runs in.
    val result = JUnitCore().run(StartSession::class.java)
    // The run itself prints nothing, so each failure's stack trace is written to standard error
    // here.
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp", shadows = [ShadowImagesMedia::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartSession {
    @Test
    fun run() {
        // The available.backendPort property chooses the port, and 0 is passed when it is unset.
        // The url is published before Host().launch below.
        val backend = BackendServer(Integer.getInteger("available.backendPort", 0)).start()
        System.setProperty("available.hostUrl", backend.url)
        println("[start] backend stand-in at ${backend.url}")
        Robolectric.setupContentProvider(PhoneBookProvider::class.java, "com.android.contacts")
        PhoneBookProvider.load(File(System.getProperty("available.phoneBook", "stubs/device/phonebook.txt")))
        val host = Host().launch()
        println("[start] ready: screen, tap <id or text> [n], type <id> <text>, back, scroll <id> [months], pick <file>, push <json>, shot <file.png>, quit")
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            // A null from readLine at end of input ends the loop just as quit does, so a piped
            // script stops cleanly.
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val command = line.substringBefore(' ')
            // For "tap Save 2" the command is "tap" and rest is "Save 2". A bare "back" gets ""
            // here because of the missing-delimiter value.
            val rest = line.substringAfter(' ', "").trim()
            try {
                when (command) {
                    "screen" -> print(host.screen())
                    "tap" -> {
                        // For "tap Bob Tester 2", n is 2 and the target is "Bob Tester". For "tap
                        // Bob Tester", "Tester" is not a number, so the whole rest is the target
                        // and n falls back to 1. A text ending in a number, such as "Ward 3", is
                        // read as an index.
                        val n = rest.substringAfterLast(' ', "").toIntOrNull()
                        val target = if (n != null) rest.substringBeforeLast(' ') else rest
                        if (!host.tap(target, n ?: 1)) println("no shown enabled view \"$target\"")
                    }
                    "type" -> if (!host.type(rest.substringBefore(' '), rest.substringAfter(' ', ""))) println("no shown field \"${rest.substringBefore(' ')}\"")
                    "back" -> host.back()
                    "scroll" -> if (!host.scroll(rest.substringBefore(' '), rest.substringAfter(' ', "1").toInt())) println("no shown calendar \"${rest.substringBefore(' ')}\"")
                    "pick" -> if (!host.pick(File(rest))) println("no image pick is pending")
                    "push" -> host.push(JSONObject(rest))
                    "shot" -> { host.shot(File(rest)); println("saved $rest") }
                    "quit" -> break
                    else -> println("unknown command: $command")
                }
            } catch (e: Exception) {
                // The trace goes to standard output so that it appears in line with the session's
                // answers.
                println("error: $e")
                e.printStackTrace(System.out)
            }
        }
        backend.stop()
    }
}
