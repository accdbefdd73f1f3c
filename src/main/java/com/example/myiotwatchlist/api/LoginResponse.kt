/*
 * Reply to auth/login, where access_token maps to token, which is null when the field is left out.
 */
package com.example.myiotwatchlist.api

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("message")
    val message: String,

    @SerializedName("access_token")
    val token: String? = null
)
