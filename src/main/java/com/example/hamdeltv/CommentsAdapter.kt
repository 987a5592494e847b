/*
 * Shows a fixed list of CommentModel items in a RecyclerView. onCreateViewHolder inflates
 * item_comment, and the holder looks up its three text views once. onBindViewHolder then fills in
 * the author, date and HTML body for each position.
 */
package com.example.hamdeltv

import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class CommentsAdapter(private val comments: List<CommentModel>) :
    RecyclerView.Adapter<CommentsAdapter.CommentViewHolder>() {

    class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtAuthor: TextView = itemView.findViewById(R.id.txtCommentAuthor)
        val txtDate: TextView = itemView.findViewById(R.id.txtCommentDate)
        val txtBody: TextView = itemView.findViewById(R.id.txtCommentBody)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_comment, parent, false)
        return CommentViewHolder(view)
    }

    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
        val item = comments[position]

        holder.txtAuthor.text = item.authorName
        // Keeps only the text before the first "T", so a timestamp shows just its date part; with
        // no "T", the whole string is kept.
        holder.txtDate.text = item.date.substringBefore("T")

        // Parses the HTML into styled text, using the flags overload on API 24 and up and the
        // older one-argument form below that.
        val htmlText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(item.content.rendered, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(item.content.rendered)
        }
        holder.txtBody.text = htmlText
    }

    override fun getItemCount(): Int = comments.size
}
