/*
 * Shows one topic's message history. onCreate sets the title and wires a RecyclerView to
 * HistoryAdapter over the activity's own history list, then calls loadHistory. loadHistory fetches
 * the messages with the stored token and, on success, refills that same list in place before
 * notifying the adapter. Because the adapter holds a reference to the list, it must be filled and
 * then notified, never reassigned.
 */
package com.example.myiotwatchlist

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.myiotwatchlist.api.HistoryItemResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * History of one topic (the extra "topicName" that MyObjectsList passes): its messages from
 * mqtt/logs/history, in the order that the server answers them.
 */
class MyObjectViewer : AppCompatActivity() {

    /**
     * Shared by reference with HistoryAdapter. Only the loadHistory callback changes it, on the
     * main thread where Retrofit delivers answers on Android.
     */
    private val history: MutableList<HistoryItemResponse> = mutableListOf()
    private lateinit var adapter: HistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_object_viewer)

        // A missing extra gives an empty name, which is still shown as the title and sent to the
        // server.
        val topicName = intent.getStringExtra("topicName") ?: ""
        findViewById<TextView>(R.id.txtTopicTitle).text = topicName

        val recyclerView: RecyclerView = findViewById(R.id.historyRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = HistoryAdapter(history)
        recyclerView.adapter = adapter

        loadHistory(topicName)
    }

    private fun loadHistory(topicName: String) {
        val sharedPref = getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
        // With no stored token, no request is made and the screen stays empty with no message.
        val token = sharedPref.getString("jwtToken", null) ?: return
        val authHeader = "Bearer $token"

        MyObjectsList.createApiService(this).getHistory(authHeader, topicName)
            .enqueue(object : Callback<List<HistoryItemResponse>> {
                override fun onResponse(call: Call<List<HistoryItemResponse>>, response: Response<List<HistoryItemResponse>>) {
                    if (response.isSuccessful) {
                        // Clearing before adding makes a repeated load replace the rows rather
                        // than append to them.
                        history.clear()
                        // A successful answer with no body counts as an empty history.
                        history.addAll(response.body() ?: emptyList())
                        adapter.notifyDataSetChanged()
                        Log.d("HISTORY", "$topicName: ${history.size} mensajes")
                    } else {
                        // Here a 401 is read as an expired session; other codes show their number.
                        val errorMessage = when (response.code()) {
                            401 -> "Error 401: Sesión expirada."
                            else -> "Error desconocido: ${response.code()}"
                        }
                        Toast.makeText(this@MyObjectViewer, errorMessage, Toast.LENGTH_LONG).show()
                    }
                }
                override fun onFailure(call: Call<List<HistoryItemResponse>>, t: Throwable) {
                    Toast.makeText(this@MyObjectViewer, "🔴 Error de conexión: ${t.message}", Toast.LENGTH_LONG).show()
                }
            })
    }

    /**
     * Keeps the list it is given without copying it, so getItemCount and each bind see whatever
     * the owner has put in it by the time it notifies.
     */
    class HistoryAdapter(private val items: List<HistoryItemResponse>) :
        RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val textIndex: TextView = view.findViewById(R.id.textIndex)
            val textTimestamp: TextView = view.findViewById(R.id.textTimestamp)
            val textMessage: TextView = view.findViewById(R.id.textMessage)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            // The number counts rows in the order received, starting at 1 for position 0.
            holder.textIndex.text = "${position + 1}"
            holder.textTimestamp.text = item.timestamp
            holder.textMessage.text = item.message
        }

        override fun getItemCount(): Int = items.size
    }
}
