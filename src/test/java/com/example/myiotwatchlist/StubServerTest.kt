/*
 * Base for the Robolectric tests. Before each test it makes Retrofit load as on Android, starts a
 * new IotApiServer and saves its address under baseUrl. It then builds an ApiService that tests
 * call directly, alongside the screens that read the same preferences. waitFor and settle let
 * asynchronous answers arrive, and loggedIn prepares a session without going through the login
 * screen.
 */
package com.example.myiotwatchlist

import android.content.Context
import android.os.Looper

import com.example.myiotwatchlist.api.ApiService
import com.example.myiotwatchlist.api.RegisterRequest

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.IotApiServer

/** Runs each test against a fresh stand-in server of stubs/, which the base URL setting points at. */
@RunWith(RobolectricTestRunner::class)
abstract class StubServerTest {
    lateinit var server: IotApiServer
    lateinit var api: ApiService
    /**
     * A getter, so every use reads the preferences of the application of the test that is running.
     */
    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)

    @Before
    fun startServer() {
        // Retrofit calls back on the main thread, as on a phone, only if it takes the VM for
        // Android when it first loads; OkHttp must keep seeing the real JVM.
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            // The finally restores the real VM name even if loading the class throws.
            Class.forName("retrofit2.Platform")
        } finally {
            System.setProperty("java.vm.name", vm)
        }
        server = IotApiServer()
        // commit writes synchronously, so the address is stored before the service is created on
        // the next line.
        prefs.edit().putString("baseUrl", server.url).commit()
        api = MyObjectsList.createApiService(RuntimeEnvironment.getApplication())
    }

    @After
    fun stopServer() = server.stop()

    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Each round sleeps 20 ms so the server can answer, then idles the main looper to run the
        // callbacks queued there. After 10 seconds, the assert fails and names what was awaited.
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Lets the requests under way end. */
    fun settle() {
        val end = System.currentTimeMillis() + 500
        // The condition turns true only after 500 ms, so this always waits that long while running
        // main-thread work.
        waitFor("the requests") { System.currentTimeMillis() > end }
    }

    /** Signs a user up and stores its token as the login screen does; answers the auth header. */
    fun loggedIn(user: String = "ana"): String {
        // execute blocks until the answer arrives. The two !! make the test fail at once if
        // sign-up returns no body or no token.
        val token = api.register(RegisterRequest(user, "secreto")).execute().body()!!.token!!
        prefs.edit().putString("jwtToken", token).commit()
        return "Bearer $token"
    }
}
