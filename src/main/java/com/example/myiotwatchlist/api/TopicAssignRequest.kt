/*
 * Body of topics/assign_topic, pairing a device_id with a topic_name.
 */
package com.example.myiotwatchlist.api

import com.google.gson.annotations.SerializedName

data class TopicAssignRequest(
    @SerializedName("device_id")
    val deviceId: String,

    @SerializedName("topic_name")
    val topicName: String
)
