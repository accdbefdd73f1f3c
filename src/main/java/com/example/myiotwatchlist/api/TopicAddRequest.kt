/*
 * Body of topics/add_topic, carrying only the topic_name to add.
 */
package com.example.myiotwatchlist.api

import com.google.gson.annotations.SerializedName

data class TopicAddRequest(
    @SerializedName("topic_name")
    val topicName: String
)
