/*
 * Shows one pending update from the GetUpdate passed to newInstance. A tap opens InstallFragment
 * with the chosen APK's url and name, plus a flag saying whether the update is for the launcher or
 * the game.
 */
package ru.eldario.onlinerplauncher.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import ru.eldario.onlinerplauncher.R
import ru.eldario.onlinerplauncher.models.GetUpdate
import ru.eldario.onlinerplauncher.ui.HomeActivity
import ru.eldario.onlinerplauncher.ui.InstallFragment

// Says what is new; a newer launcher (versionCode above 24) goes first, else the game
class UpdateFragment : BaseFragment() {

    /**
     * Only set by newInstance; when it is null, no update text is shown.
     */
    private var update: GetUpdate? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_update, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Example: a launcher versionCode of 25 is picked, while 24 or a missing versionCode
        // counts as not newer, so the client is used instead.
        val launcher = update?.launcher?.takeIf { (it.versionCode ?: 0) > 24 }
        val client = update?.client
        val target = launcher ?: client
        if (launcher != null) {
            view.findViewById<TextView>(R.id.tvUpdateLauncher).apply {
                text = getString(R.string.update_launcher, launcher.name)
                visibility = View.VISIBLE
            }
        } else if (client != null) {
            view.findViewById<TextView>(R.id.tvUpdateGame).apply {
                text = getString(R.string.update_game, client.name)
                visibility = View.VISIBLE
            }
        }

        view.findViewById<Button>(R.id.btnUpdate).setOnClickListener {
            val intent = Intent().apply {
                // With neither version present, target is null and the url and filename extras are
                // null too.
                putExtra(if (launcher != null) "is_update_launcher" else "is_update_game", true)
                putExtra("url", target?.url)
                putExtra("filename", target?.name)
            }
            (activity as HomeActivity).showInstallFragment(InstallFragment.newInstance(intent), "InstallFragment")
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(update: GetUpdate) = UpdateFragment().apply {
            this.update = update
        }
    }
}
