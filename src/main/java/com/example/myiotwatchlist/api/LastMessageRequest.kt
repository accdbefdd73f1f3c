/*
 * Body of the POST form of mqtt/logs/last_message, naming the topic by topic_name.
 */
package com.example.myiotwatchlist.api

import com.google.gson.annotations.SerializedName

data class LastMessageRequest(
    @SerializedName("topic_name")
    val topicName: String
)
