package com.obvalin.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.activities.EditScheduleActivity
import com.obvalin.appdata.Constants.AvailableStatus
import com.obvalin.model.availability.Slot

/**
 * The day's slots, one cell a slot, coloured by its status. A tap selects or unselects a slot that
 * is not busy; the slots are changed in place, and any change shows Reset/Save.
 */
class EditAvailabilityAdapter(private val activity: EditScheduleActivity, private val slots: MutableList<Slot>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Indexed by status code: available, unavailable, busy, available selected, unavailable selected.
    private val colors = intArrayOf(R.color.slot_available, R.color.slot_unavailable, R.color.slot_busy,
            R.color.slot_available_selected, R.color.slot_unavailable_selected)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.item_edit_availability, parent, false)
        // The cells share the list's fixed height, so they line up with the hour column.
        view.layoutParams.height = parent.layoutParams.height / slots.size
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val slot = slots[position]
        // availableStatus must be 0 to 4 to index colors.
        holder.itemView.findViewById<View>(R.id.vSlot).setBackgroundColor(ContextCompat.getColor(activity, colors[slot.availableStatus]))
        holder.itemView.setOnClickListener {
            // Busy and any other status ignore the tap and do not show Reset/Save.
            val toggled = when (AvailableStatus.getStatusByCode(slot.availableStatus)) {
                AvailableStatus.AVAILABLE -> AvailableStatus.AVAILABLE_SELECTED
                AvailableStatus.AVAILABLE_SELECTED -> AvailableStatus.AVAILABLE
                AvailableStatus.UNAVAILABLE -> AvailableStatus.UNAVAILABLE_SELECTED
                AvailableStatus.UNAVAILABLE_SELECTED -> AvailableStatus.UNAVAILABLE
                else -> return@setOnClickListener
            }
            // The slot object itself changes, so the list handed to this adapter changes too.
            slot.availableStatus = toggled.status
            notifyItemChanged(position)
            activity.setResetSaveVisibility(true)
        }
    }

    override fun getItemCount() = slots.size

    /** Shows these slots instead of the current ones; they may be this adapter's own list. */
    fun reset(newSlots: List<Slot>) {
        // Copied first: when newSlots is this adapter's own list, clearing it would leave nothing
        // to add back.
        val copy = ArrayList(newSlots)
        slots.clear()
        slots.addAll(copy)
        notifyDataSetChanged()
    }
}
