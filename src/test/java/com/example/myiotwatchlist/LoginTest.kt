/*
 * Robolectric tests of the login and sign-up screens against the in-memory server that
 * StubServerTest starts for each test. Each test builds a screen, types into its fields and taps
 * its button. It then polls with waitFor until the asynchronous answer shows up, as a started
 * activity or a toast, before asserting on it and on the stored token.
 */
package com.example.myiotwatchlist

import android.widget.Button
import android.widget.EditText

import com.example.myiotwatchlist.api.RegisterRequest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginTest : StubServerTest() {

    @Test
    fun signUpOpensTheListWithAStoredToken() {
        val login = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        login.findViewById<Button>(R.id.GoToRegister).performClick()
        // Robolectric records started intents instead of launching them; nextStartedActivity reads
        // the oldest one and removes it.
        assertEquals(RegisterActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)

        // So the register screen is built directly, as the recorded intent would have opened it.
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        register.findViewById<EditText>(R.id.editTextTextEmailAddress).setText("ana")
        register.findViewById<EditText>(R.id.passInput3).setText("secreto")
        register.findViewById<Button>(R.id.RegisterButton).performClick()

        // peek only looks, leaving the intent for nextStartedActivity on the next line to take.
        waitFor("MyObjectsList") { shadowOf(register).peekNextStartedActivity() != null }
        assertEquals(MyObjectsList::class.java.name, shadowOf(register).nextStartedActivity.component!!.className)
        assertNotNull(prefs.getString("jwtToken", null))
    }

    @Test
    fun loginStoresTheTokenAndOpensTheList() {
        // execute runs the sign-up synchronously through the API, so only the login path goes
        // through the screen.
        api.register(RegisterRequest("ana", "secreto")).execute()
        val login = logIn("ana", "secreto")

        waitFor("MyObjectsList") { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(MyObjectsList::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // The stored token is one that the server takes.
        assertEquals(200, api.getTopics("Bearer ${prefs.getString("jwtToken", null)}").execute().code())
    }

    @Test
    fun aWrongPasswordShowsTheErrorAndStoresNothing() {
        api.register(RegisterRequest("ana", "secreto")).execute()
        val login = logIn("ana", "otra")

        waitFor("the error toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Error 401: Usuario o contraseña incorrectos.", ShadowToast.getTextOfLatestToast())
        // Robolectric gives each test fresh preferences, so any token found here could only have
        // come from this failed login.
        assertNull(prefs.getString("jwtToken", null))
        assertNull(shadowOf(login).nextStartedActivity)
    }

    private fun logIn(user: String, password: String): MainActivity {
        val login = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.UserInput).setText(user)
        login.findViewById<EditText>(R.id.PassInput).setText(password)
        login.findViewById<Button>(R.id.LoginButton).performClick()
        return login
    }
}
