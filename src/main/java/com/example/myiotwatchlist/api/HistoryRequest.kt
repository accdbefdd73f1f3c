/*
 * JSON body that pairs a topic_name with a limit, which defaults to 50 when not given.
 */
package com.example.myiotwatchlist.api

import com.google.gson.annotations.SerializedName

data class HistoryRequest(
    @SerializedName("topic_name")
    val topicName: String,

    @SerializedName("limit")
    val limit: Int = 50
)
