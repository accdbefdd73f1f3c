/*
 * One devices/my_devices entry: a device id, a name and a nullable list of topic strings.
 */
package com.example.myiotwatchlist.api

import com.google.gson.annotations.SerializedName

data class DeviceListResponse(
    @SerializedName("device_id")
    val deviceId: String,

    @SerializedName("name")
    val name: String,

    @SerializedName("topics")
    val topics: List<String>? = null
)
