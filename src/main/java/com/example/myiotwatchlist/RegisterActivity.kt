/*
 * Drives the sign-up form. MainActivity.onSubmit checks the fields and calls register, which posts
 * them through the service of MyObjectsList. A successful answer with a token goes through
 * MainActivity.openList, which stores the token and opens the list. Without a token, the server's
 * message or a default text is shown, and finish returns to the login screen beneath.
 */
package com.example.myiotwatchlist

import android.os.Bundle
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.example.myiotwatchlist.api.RegisterRequest
import com.example.myiotwatchlist.api.RegisterResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Sign-up screen, opened from the login screen. A new account with a token goes straight to
 * MyObjectsList; one without goes back to login.
 */
class RegisterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        // The e-mail field's id is passed as the user field, so whatever it holds is sent,
        // trimmed, as the user name.
        MainActivity.onSubmit(this, R.id.editTextTextEmailAddress, R.id.passInput3, R.id.RegisterButton) { username, password ->
            register(username, password)
        }
        // finish, rather than starting MainActivity, because the login screen that opened this one
        // was not finished and is still below it.
        findViewById<Button>(R.id.GoToLogin).setOnClickListener { finish() }
    }

    private fun register(username: String, password: String) {
        MyObjectsList.createApiService(this).register(RegisterRequest(username, password)).enqueue(object : Callback<RegisterResponse> {
            override fun onResponse(call: Call<RegisterResponse>, response: Response<RegisterResponse>) {
                if (response.isSuccessful) {
                    val token = response.body()?.token
                    if (token != null) {
                        MainActivity.openList(this@RegisterActivity, token)
                    } else {
                        // With no body, or a body without a message, the fixed text is used
                        // instead.
                        Toast.makeText(this@RegisterActivity, response.body()?.message ?: "Usuario registrado.", Toast.LENGTH_LONG).show()
                        finish()
                    }
                } else {
                    val errorMessage = when (response.code()) {
                        // Only 400 is named; other failures show their status, for example "Error
                        // desconocido: 500".
                        400 -> "Error 400: El usuario ya existe o datos inválidos."
                        else -> "Error desconocido: ${response.code()}"
                    }
                    Toast.makeText(this@RegisterActivity, errorMessage, Toast.LENGTH_LONG).show()
                }
            }
            override fun onFailure(call: Call<RegisterResponse>, t: Throwable) {
                Toast.makeText(this@RegisterActivity, "🔴 Error de conexión: ${t.message}", Toast.LENGTH_LONG).show()
            }
        })
    }
}
