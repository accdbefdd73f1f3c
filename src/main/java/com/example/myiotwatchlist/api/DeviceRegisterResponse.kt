/*
 * Reply to devices/add_device: a server message plus the new device's device_id.
 */
package com.example.myiotwatchlist.api

import com.google.gson.annotations.SerializedName

data class DeviceRegisterResponse(
    @SerializedName("message")
    val message: String,

    @SerializedName("device_id")
    val deviceId: String
)
