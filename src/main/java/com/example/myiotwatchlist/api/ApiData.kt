package com.example.myiotwatchlist.api

import com.google.gson.annotations.SerializedName

/**
 * Bodies of auth/register and auth/login, both sent without an Authorization header.
 */
data class RegisterRequest(
    @SerializedName("username")
    val username: String,

    @SerializedName("password")
    val password: String
)

data class LoginRequest(
    @SerializedName("username")
    val username: String,

    @SerializedName("password")
    val password: String
)

/**
 * Body of devices/add_device; the server answers the new device_id in DeviceRegisterResponse.
 */
data class DeviceRegisterRequest(
    @SerializedName("name")
    val name: String,

    @SerializedName("password")
    val password: String
)

data class TopicAddResponse(
    @SerializedName("message")
    val message: String
)
