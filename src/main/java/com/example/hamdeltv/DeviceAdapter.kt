/*
 * Shows DeviceItem rows with a name, a date, and an icon and label chosen by type, plus either a
 * delete button or a current-device badge; updateList swaps the whole list, and delete taps pass
 * the row's item to onDeleteClick.
 */
package com.example.hamdeltv

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class DeviceAdapter(
    private var devices: List<DeviceItem>,
    private val onDeleteClick: (DeviceItem) -> Unit
) : RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {

    class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtName: TextView = itemView.findViewById(R.id.txtDeviceName)
        val txtDate: TextView = itemView.findViewById(R.id.txtDeviceDate)
        val txtType: TextView = itemView.findViewById(R.id.txtDeviceType)
        val btnDelete: ImageButton = itemView.findViewById(R.id.btnDeleteDevice)
        val imgIcon: ImageView = itemView.findViewById(R.id.imgDeviceIcon)
        val badgeCurrent: TextView = itemView.findViewById(R.id.badgeCurrentDevice)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false)
        return DeviceViewHolder(view)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        // A blank name or the literal "Android TV (Unknown)" becomes a default label that differs
        // for "tv" and other types; a null desc shows as an empty date.
        val item = devices[position]

        // نمایش نام (اگر خالی بود پیش‌فرض)
        holder.txtName.text = if (item.name.isBlank() || item.name == "Android TV (Unknown)")
            (if (item.type == "tv") "دستگاه اندروید / TV" else "مرورگر وب") else item.name

        // نمایش تاریخ
        holder.txtDate.text = item.desc ?: ""

        // تنظیمات آیکون و لیبل
        if (item.type == "tv") {
            // Any type other than "tv" falls to the else branch and gets the compass icon and the
            // web label.
            holder.imgIcon.setImageResource(android.R.drawable.ic_menu_slideshow)
            holder.txtType.text = "نسخه اپلیکیشن"
        } else {
            holder.imgIcon.setImageResource(android.R.drawable.ic_menu_compass)
            holder.txtType.text = "نسخه وب"
        }

        // --- بخش لاجیک اصلی (دستگاه فعلی) ---
        if (item.current) {
            // اگر این دستگاه فعلی است:
            holder.btnDelete.visibility = View.GONE
            // Both branches set the button and badge visibility and the name colour, so a recycled
            // holder never keeps the state of a row it showed before.
            holder.badgeCurrent.visibility = View.VISIBLE
            holder.txtName.setTextColor(Color.parseColor("#4CAF50")) // رنگ سبز
        } else {
            // اگر دستگاه دیگر است:
            holder.btnDelete.visibility = View.VISIBLE
            holder.badgeCurrent.visibility = View.GONE
            holder.txtName.setTextColor(Color.WHITE) // رنگ عادی

            holder.btnDelete.setOnClickListener {
                onDeleteClick(item)
            }
        }
    }

    override fun getItemCount(): Int = devices.size

    /**
     * Replaces the list reference rather than merging, and notifyDataSetChanged rebinds every
     * visible row since no per-item changes are computed.
     */
    fun updateList(newList: List<DeviceItem>) {
        devices = newList
        notifyDataSetChanged()
    }
}
