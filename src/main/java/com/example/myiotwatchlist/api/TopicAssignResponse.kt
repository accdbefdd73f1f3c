/*
 * Reply to topics/assign_topic: a message plus the topic string the server returns.
 */
package com.example.myiotwatchlist.api

import com.google.gson.annotations.SerializedName

data class TopicAssignResponse(
    @SerializedName("message")
    val message: String,

    @SerializedName("topic")
    val topic: String
)
