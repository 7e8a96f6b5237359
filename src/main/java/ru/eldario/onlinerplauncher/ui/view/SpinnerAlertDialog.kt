/*
 * Builds a dialog from dialog_spinner that shows either the four graphics rows or the two
 * vegetation rows. Callbacks are registered per row id, and a tap dismisses the dialog and then
 * runs that row's callback, if one was registered.
 */
package ru.eldario.onlinerplauncher.ui.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import ru.eldario.onlinerplauncher.R

// Chooser of the graphics level, or with showVegetation(true) of the winter mode
class SpinnerAlertDialog(private val context: Context) {

    private var vegetation = false
    /**
     * Keyed by row id, so registering twice keeps the last callback; the lookup happens on click,
     * so a callback set after create is still found.
     */
    private val callbacks = HashMap<Int, () -> Unit>()

    fun graphicOff(callback: () -> Unit) { callbacks[R.id.tvGraphicOff] = callback }

    fun graphicNormal(callback: () -> Unit) { callbacks[R.id.tvGraphicNormal] = callback }

    fun graphicHigh(callback: () -> Unit) { callbacks[R.id.tvGraphicHigh] = callback }

    fun graphicUltra(callback: () -> Unit) { callbacks[R.id.tvGraphicUltra] = callback }

    fun vegetationOn(callback: () -> Unit) { callbacks[R.id.tvVegetationOn] = callback }

    fun vegetationOff(callback: () -> Unit) { callbacks[R.id.tvVegetationOff] = callback }

    fun showVegetation(show: Boolean) { vegetation = show }

    fun create(): AlertDialog {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_spinner, null)
        val dialog = AlertDialog.Builder(context).setView(view).create()
        val graphicIds = listOf(R.id.tvGraphicOff, R.id.tvGraphicNormal, R.id.tvGraphicHigh, R.id.tvGraphicUltra)
        for (id in graphicIds + listOf(R.id.tvVegetationOn, R.id.tvVegetationOff)) {
            view.findViewById<TextView>(id).apply {
                // A row shows when its membership in graphicIds differs from vegetation. With
                // vegetation false, the graphics rows are visible and the vegetation rows gone,
                // and true swaps the two groups.
                visibility = if ((id in graphicIds) != vegetation) View.VISIBLE else View.GONE
                setOnClickListener {
                    dialog.dismiss()
                    callbacks[id]?.invoke()
                }
            }
        }
        return dialog
    }
}
