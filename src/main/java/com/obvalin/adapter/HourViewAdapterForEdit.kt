/*
 * Supplies 24 text rows labelled by hour, each given a 24th of the parent's fixed height so the
 * rows line up with the slot cells beside them.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import java.util.Locale

/**
 * The hour labels beside the slots: the day's 24 hours, sharing the list's fixed height.
 */
class HourViewAdapterForEdit(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_hour_view, parent, false)
        // For example, a parent height of 960 px gives 40 px rows. Integer division drops any
        // remainder, so the rows can fall up to 23 px short of the parent.
        view.layoutParams.height = parent.layoutParams.height / 24
        return object : RecyclerView.ViewHolder(view) {}
    }

    /**
     * The position is the hour itself, so 7 shows as "07:00".
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = String.format(Locale.ENGLISH, "%02d:00", position)
    }

    override fun getItemCount() = 24
}
