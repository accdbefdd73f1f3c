/*
 * Declares the backend's REST endpoints as a Retrofit interface, where every method returns an
 * unexecuted Call that the caller must execute or enqueue, and bodies and replies use the
 * @SerializedName models in this package. register and login send no Authorization header; every
 * other method takes that header's value as a plain string, which Retrofit sends unchanged, so any
 * scheme prefix must already be part of it. A topic's last message can be fetched three ways: POST
 * with a LastMessageRequest body, GET with a single topic_name query, or GET with a caller-built
 * query map.
 */
package com.example.myiotwatchlist.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface ApiService {

    // ===== AUTH =====
    @POST("auth/register")
    fun register(
        @Body request: RegisterRequest
    ): Call<RegisterResponse>

    /**
     * The reply's token is nullable, because access_token may be absent from the JSON.
     */
    @POST("auth/login")
    fun login(
        @Body request: LoginRequest
    ): Call<LoginResponse>

    // ===== TOPIC =====
    @POST("topics/add_topic")
    fun addTopic(
        @Header("Authorization") token: String,
        @Body request: TopicAddRequest
    ): Call<TopicAddResponse>

    @POST("topics/assign_topic")
    fun assignTopic(
        @Header("Authorization") token: String,
        @Body request: TopicAssignRequest
    ): Call<TopicAssignResponse>

    // GET /topics/my_topics
    @GET("topics/my_topics")
    fun getTopics(
        @Header("Authorization") token: String
    ): Call<List<String>>

    // ===== LAST MESSAGE =====

    // POST /mqtt/logs/last_message
    @POST("mqtt/logs/last_message")
    fun getLastMessageWithPost(
        @Header("Authorization") token: String,
        @Body request: LastMessageRequest
    ): Call<TopicMessageResponse>

    // GET /mqtt/logs/last_message?topic_name=...
    @GET("mqtt/logs/last_message")
    fun getLastMessageWithQuery(
        @Header("Authorization") token: String,
        @Query("topic_name") topicName: String
    ): Call<TopicMessageResponse>

    // ===== HISTORY =====

    // GET /mqtt/logs/history?topic_name=...&limit=...
    @GET("mqtt/logs/history")
    fun getHistory(
        @Header("Authorization") token: String,
        @Query("topic_name") topicName: String,
        @Query("limit") limit: Int = 50
    ): Call<List<HistoryItemResponse>>

    // ===== DEVICES =====
    @GET("devices/my_devices")
    fun getDevices(
        @Header("Authorization") token: String
    ): Call<List<DeviceListResponse>>

    /**
     * The reply carries the new device's device_id, the same key that TopicAssignRequest sends.
     */
    @POST("devices/add_device")
    fun addDevice(
        @Header("Authorization") token: String,
        @Body request: DeviceRegisterRequest
    ): Call<DeviceRegisterResponse>

    // ===== LAST MESSAGE =====

    @GET("mqtt/logs/last_message")
    fun getLastMessageWithQueryMap(
        @Header("Authorization") token: String,
        @QueryMap params: Map<String, String>
    ): Call<TopicMessageResponse>
}
