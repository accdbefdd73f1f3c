/*
 * Drives the login screen. The handler that onSubmit installs checks both fields and calls login,
 * which posts the credentials through the Retrofit service of MyObjectsList. A token is handed to
 * openList, and any other outcome shows a toast and leaves the user on the form. RegisterActivity
 * also uses the companion's onSubmit and openList, so both forms share the empty-field check and
 * the way a session starts.
 */
package com.example.myiotwatchlist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.example.myiotwatchlist.api.LoginRequest
import com.example.myiotwatchlist.api.LoginResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Login screen, the launcher: stores the session token as "jwtToken" and opens MyObjectsList.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        onSubmit(this, R.id.UserInput, R.id.PassInput, R.id.LoginButton) { username, password -> login(username, password) }
        findViewById<Button>(R.id.GoToRegister).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
    }

    private fun login(username: String, password: String) {
        // enqueue sends the request without blocking. Inside the object expression, this is the
        // Callback, so the activity is reached as this@MainActivity.
        MyObjectsList.createApiService(this).login(LoginRequest(username, password)).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                val token = response.body()?.token
                // A 2xx answer whose body has no token also takes the else branch, where its own
                // code is printed, for example "Error desconocido: 200".
                if (response.isSuccessful && token != null) {
                    openList(this@MainActivity, token)
                } else {
                    // Only 401 has its own text; any other status shows its number, so 500 gives
                    // "Error desconocido: 500".
                    val errorMessage = when (response.code()) {
                        401 -> "Error 401: Usuario o contraseña incorrectos."
                        else -> "Error desconocido: ${response.code()}"
                    }
                    Toast.makeText(this@MainActivity, errorMessage, Toast.LENGTH_LONG).show()
                }
            }
            // Reached when no usable HTTP answer came back, such as no connection or a body that
            // could not be converted. A null t.message prints as "null".
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                Toast.makeText(this@MainActivity, "🔴 Error de conexión: ${t.message}", Toast.LENGTH_LONG).show()
            }
        })
    }

    companion object {
        // Sends the user and password of a form when both are filled, with the check of MyObjectsList's dialogs.
        fun onSubmit(activity: Activity, userId: Int, passId: Int, buttonId: Int, send: (String, String) -> Unit) {
            // The fields are looked up once, when the listener is set, so onSubmit must run after
            // setContentView, as both callers do.
            val userInput: EditText = activity.findViewById(userId)
            val passInput: EditText = activity.findViewById(passId)
            activity.findViewById<Button>(buttonId).setOnClickListener {
                // Only the user name is trimmed. The password is sent exactly as typed, so a
                // password made only of spaces passes the check.
                val username = userInput.text.toString().trim()
                val password = passInput.text.toString()
                if (username.isNotEmpty() && password.isNotEmpty()) {
                    send(username, password)
                } else {
                    Toast.makeText(activity, "Usuario y contraseña son obligatorios", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Stores the token that every request of MyObjectsList reads, then opens that screen.
        fun openList(activity: Activity, token: String) {
            // apply writes to disk in the background, but the in-memory preferences already hold
            // the token, so the next screen can read it at once.
            activity.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE).edit().putString("jwtToken", token).apply()
            activity.startActivity(Intent(activity, MyObjectsList::class.java))
            // finish takes the form off the back stack, so Back from the list does not return to
            // it.
            activity.finish()
        }
    }
}
