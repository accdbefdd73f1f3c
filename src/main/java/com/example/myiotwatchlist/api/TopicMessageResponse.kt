/*
 * Gson fills these fields from the JSON keys topic, timestamp and message, keeping the timestamp
 * as unparsed text.
 */
package com.example.myiotwatchlist.api

import com.google.gson.annotations.SerializedName

data class TopicMessageResponse(
    @SerializedName("topic")
    val topic: String,

    @SerializedName("timestamp")
    val timestamp: String,

    @SerializedName("message")
    val message: String
)
