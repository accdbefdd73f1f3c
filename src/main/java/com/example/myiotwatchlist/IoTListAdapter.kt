/*
 * Renders one row per topic from the list it is given. onCreateViewHolder inflates
 * iot_object_item, and onBindViewHolder fills in the name, the last message and the optional
 * timestamp. A tap hands the row's topic name to the onClick callback.
 */
package com.example.myiotwatchlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Rows of MyObjectsList: each topic with its last message. The list is MyObjectsList's own, which
 * it mutates and then redraws with notifyDataSetChanged.
 */
class IoTListAdapter(
    private val list: List<TopicWithLastMessage>,
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<IoTListAdapter.ViewHolder>() {

    data class TopicWithLastMessage(
        val topicName: String,
        val lastMessage: String,
        val timestamp: String?
    )

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textObjectName: TextView = view.findViewById(R.id.textObjectName)
        val textLastMessage: TextView = view.findViewById(R.id.textLastMessage)
        val textTimestamp: TextView = view.findViewById(R.id.textTimestamp)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.iot_object_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        holder.textObjectName.text = item.topicName
        holder.textLastMessage.text = item.lastMessage
        // A row without a timestamp (no data or an error) shows none.
        holder.textTimestamp.text = item.timestamp
        // Visibility is set on every bind, not only when the timestamp is null, because a recycled
        // holder keeps the state of the row it last showed; GONE also gives up the space.
        holder.textTimestamp.visibility = if (item.timestamp == null) View.GONE else View.VISIBLE
        // The listener captures this position's item, so a recycled holder that is bound again
        // reports the new topic name, not the old one.
        holder.itemView.setOnClickListener { onClick(item.topicName) }
    }

    override fun getItemCount(): Int = list.size
}
