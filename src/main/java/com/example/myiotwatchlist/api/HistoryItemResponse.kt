/*
 * One mqtt/logs/history entry, with its topic, timestamp and message all kept as raw strings.
 */
package com.example.myiotwatchlist.api

import com.google.gson.annotations.SerializedName

data class HistoryItemResponse(
    @SerializedName("topic")
    val topic: String,

    @SerializedName("timestamp")
    val timestamp: String,

    @SerializedName("message")
    val message: String
)
