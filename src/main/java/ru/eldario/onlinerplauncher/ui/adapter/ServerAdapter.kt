/*
 * Lists servers as rows with a name and a player count. A tap sends that row's server to the
 * listener, together with the ini flag fixed when the adapter was made, so a changed flag needs a
 * new adapter. showSettingsFragment belongs to the same listener contract, but nothing here calls
 * it.
 */
package ru.eldario.onlinerplauncher.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.eldario.onlinerplauncher.R
import ru.eldario.onlinerplauncher.models.Server

class ServerAdapter(
    private val servers: List<Server>,
    private val listener: IServerAdapter,
    private val isIniFileExists: Boolean
) : RecyclerView.Adapter<ServerAdapter.ViewHolder>() {

    interface IServerAdapter {
        fun onServerClick(data: Server, isIniFileExists: Boolean)
        fun showSettingsFragment()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvOnline: TextView = view.findViewById(R.id.tvOnline)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_server, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val server = servers[position]
        holder.tvName.text = server.name
        // R.string.online is a format string that takes the server's online count, for example 25.
        holder.tvOnline.text = holder.itemView.context.getString(R.string.online, server.online)
        holder.itemView.setOnClickListener { listener.onServerClick(server, isIniFileExists) }
    }

    override fun getItemCount(): Int = servers.size
}
