package ru.eldario.onlinerplauncher.ui.fragments

import androidx.fragment.app.Fragment

// Common parent of the launcher's screens
open class BaseFragment : Fragment()
