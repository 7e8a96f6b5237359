/*
 * Supplies a screen whose whole view is the fragment_help layout, with no behaviour of its own.
 */
package ru.eldario.onlinerplauncher.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import ru.eldario.onlinerplauncher.R

// Same help content as HelpActivity, shown over HomeActivity
class HelpFragment : BaseFragment() {
    /**
     * Passing false leaves attaching to the fragment manager, which adds the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_help, container, false)
}
