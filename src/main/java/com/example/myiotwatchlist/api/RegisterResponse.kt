/*
 * Reply to auth/register; as in the login reply, its token may be null.
 */
package com.example.myiotwatchlist.api

import com.google.gson.annotations.SerializedName

data class RegisterResponse(
    @SerializedName("message")
    val message: String,

    @SerializedName("access_token")
    val token: String? = null
)
