/*
 * Pairs a full_topic string with a topic_name, both read from JSON.
 */
package com.example.myiotwatchlist.api

import com.google.gson.annotations.SerializedName

data class TopicListResponse(
    @SerializedName("full_topic")
    val fullTopic: String,

    @SerializedName("topic_name")
    val topicName: String
)
