/*
 * Shows and edits game settings kept in an INI store that HomeActivity reads with getIni and
 * writes with putIni. The settings are an FPS limit and a chat page size on two seek bars, a chat
 * timestamp checkbox, a graphics level chosen in a dialog, and a vegetation setting. onViewCreated
 * wires the listeners on the main thread. onStart and onResume reload stored values through
 * initIniFile when write-external-storage permission is granted. Seek bar progress is an offset
 * from chatMin or fpsMin, and every graphics or vegetation write is followed by initSpinner to
 * refresh the label from storage.
 */
package ru.eldario.onlinerplauncher.ui.fragments

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import pub.devrel.easypermissions.EasyPermissions

import ru.eldario.onlinerplauncher.R
import ru.eldario.onlinerplauncher.SharedPref
import ru.eldario.onlinerplauncher.ui.HomeActivity
import ru.eldario.onlinerplauncher.ui.view.SpinnerAlertDialog

/**
 * Every handler casts activity to HomeActivity, so the fragment must be hosted by that activity.
 */
class GraphicFragment : BaseFragment() {

    lateinit var sharedPref: SharedPref
    /**
     * A single inflated thumb layout is shared by both seek bars; getThumb rewrites its text and
     * snapshots it into a bitmap, so each bar gets its own drawable.
     */
    var thumbView: View? = null
    val fileName = (Environment.getExternalStorageDirectory()).toString() + "/Android/data/com.rockstargames.samp/files/SAMP/samp_settings.ini"
    /**
     * Added to sbChat progress to get the page size: progress 0 is 7, progress 3 is 10.
     */
    val chatMin = 7
    /**
     * Added to sbFps progress to get the FPS limit: progress 0 is 30, progress 30 is 60.
     */
    val fpsMin = 30

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The container is passed only for layout parameters; the fragment system attaches the
        // view itself.
        return inflater.inflate(R.layout.fragment_graphic, container, false)
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            GraphicFragment().apply {
                // The arguments hold one long under "ORDER_ID", set to the creation time in
                // milliseconds.
                arguments = Bundle(1).apply {
                    putLong("ORDER_ID", System.currentTimeMillis())
                }
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Dispatchers.Main posts this block to the UI thread, so it runs after onViewCreated
        // returns and all view lookups stay on the main thread.
        GlobalScope.launch(Dispatchers.Main) {
            // lateinit, so reading sharedPref before this block runs throws.
            sharedPref = SharedPref.getInstance(activity!!)


            thumbView =
                LayoutInflater.from(activity).inflate(R.layout.layout_seekbar_thumb, null, false)
            if (thumbView != null) {
                // These first thumbs show the minimums 7 and 30 until initIniFile draws the stored
                // values.
                requireView().findViewById<SeekBar>(R.id.sbChat).setThumb(getThumb(chatMin, thumbView!!))
                requireView().findViewById<SeekBar>(R.id.sbFps).setThumb(getThumb(fpsMin, thumbView!!))
            }
            requireView().findViewById<Button>(R.id.buttonQuestion2).setOnClickListener {
                // The cast assumes the host is HomeActivity.
                if(activity != null) {
                    (activity as HomeActivity).showHelpFragment()
                }
            }
            requireView().findViewById<Button>(R.id.buttonHands2).setOnClickListener {
                // The support address is read from SharedPref at click time and opened with an
                // ACTION_VIEW intent.
                val uri =
                    Uri.parse(SharedPref.getInstance(activity!!).loadString(SharedPref.URL_SUPPORT))
                val browserIntent = Intent(Intent.ACTION_VIEW, uri)
                activity?.startActivity(browserIntent)
            }

//================ ОТСЛЕЖИВАНИЕ СЕКБАРОВ

            requireView().findViewById<SeekBar>(R.id.sbFps)
                .setOnSeekBarChangeListener(object :
                    SeekBar.OnSeekBarChangeListener {
                    override fun onStartTrackingTouch(seek: SeekBar?) {}
                    override fun onStopTrackingTouch(seek: SeekBar?) {}

                    override fun onProgressChanged(
                        seekBar: SeekBar?,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        // Progress set by code in onStart and initIniFile arrives with fromUser
                        // false, so loading values never writes them back.
                        if (fromUser) {
                            // For example, progress 15 gives p = 45, which is stored as fps_limit
                            // in section game.
                            val p = fpsMin + progress
                            if (thumbView != null) {
                                // The thumb is redrawn so it shows the new limit, not the raw
                                // progress.
                                requireView().findViewById<SeekBar>(R.id.sbFps).setThumb(
                                    getThumb(
                                        p,
                                        thumbView!!
                                    )
                                )
                            }
                            Log.i("mainLogs", "GF: sbFps: p=${p}, fromUser=${fromUser}")
                            // A failed write is only logged; the bar keeps its new position even
                            // though the store does not.
                            try {
                                if (activity != null) {
                                    Log.i("mainLogs", "GF: sbFps:put(fps_limit) p=${p}")
                                    (activity as HomeActivity).putIni("game", "fps_limit", p)
                                }
                            } catch (e: Exception) {
                                Log.i("mainLogs", "GF: sbFps:ERROR e=${e}")
                            }
                        }
                    }
                })

            requireView().findViewById<SeekBar>(R.id.sbChat)
                .setOnSeekBarChangeListener(object :
                    SeekBar.OnSeekBarChangeListener {
                    override fun onStartTrackingTouch(seek: SeekBar?) {}
                    override fun onStopTrackingTouch(seek: SeekBar?) {}

                    override fun onProgressChanged(
                        seekBar: SeekBar?,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        if (fromUser) {
                            // For example, progress 3 gives p = 10, stored as pagesize in section
                            // gui.
                            val p = chatMin + progress
                            if (thumbView != null) {
                                requireView().findViewById<SeekBar>(R.id.sbChat).setThumb(
                                    getThumb(
                                        p,
                                        thumbView!!
                                    )
                                )
                            }
                            Log.i("mainLogs", "GF: sbChat: p=${p}, fromUser=${fromUser}")
                            try {
                                if (activity != null) {
                                    Log.i("mainLogs", "GF: sbChat:put(pagesize) p=${p}")
                                    (activity as HomeActivity).putIni(
                                        "gui",
                                        "pagesize",
                                        p
                                    )
                                }
                            } catch (e: Exception) {
                                Log.i("mainLogs", "GF: sbChat:ERROR e=${e}")
                            }
                        }
                    }
                })

            // The click listener fires after the box has toggled, so isChecked is already the new
            // value to store.
            requireView().findViewById<CheckBox>(R.id.cbTimestamp).setOnClickListener{
                try {
                    (activity as HomeActivity).putIni("gui", "timestamp", requireView().findViewById<CheckBox>(R.id.cbTimestamp).isChecked)
                } catch (e: Exception) {
                    // Not written, so the box goes back to the stored state
                    requireView().findViewById<CheckBox>(R.id.cbTimestamp).isChecked = !requireView().findViewById<CheckBox>(R.id.cbTimestamp).isChecked
                }
            }
            requireView().findViewById<TextView>(R.id.tvTimestamp).setOnClickListener{
                // A click on the label does not reach the checkbox, so the box is toggled here by
                // hand before the same write.
                requireView().findViewById<CheckBox>(R.id.cbTimestamp).isChecked = !requireView().findViewById<CheckBox>(R.id.cbTimestamp).isChecked
                try {
                    (activity as HomeActivity).putIni("gui", "timestamp", requireView().findViewById<CheckBox>(R.id.cbTimestamp).isChecked)
                } catch (e: Exception) {
                    // Not written, so the box goes back to the stored state
                    requireView().findViewById<CheckBox>(R.id.cbTimestamp).isChecked = !requireView().findViewById<CheckBox>(R.id.cbTimestamp).isChecked
                }
            }

            // The vegetation row opens the picker in vegetation mode.
            requireView().findViewById<RelativeLayout>(R.id.rlVegetationSpinner).setOnClickListener {
                showVegetationSpinnerAlertDialog()
            }

            // initSpinner fills the graphics label and installs its click handler, which needs the
            // view set up above.
            initSpinner()
        }
    }

    /**
     * Reads increase_graph_lvl and maps it to a label; a missing or non-numeric value counts as 0
     * (off), and values outside 0 to 3 leave the label as it was. Each call installs the row
     * listener again, replacing the previous one.
     */
    private fun initSpinner() {
        val increaseGraphLvlIni =
            (activity as HomeActivity).getIni("game", "increase_graph_lvl")
        val graphicIniInt = if (increaseGraphLvlIni != null) {
            try {
                increaseGraphLvlIni.toInt()
            } catch (e: Exception) {
                0
            }
        } else {
            0
        }

        // For example, a stored "2" parses to 2 and shows graphic_high.
        when (graphicIniInt) {
            0 -> requireView().findViewById<TextView>(R.id.tvGraphic).setText(R.string.graphic_off)
            1 -> requireView().findViewById<TextView>(R.id.tvGraphic).setText(R.string.graphic_normal)
            2 -> requireView().findViewById<TextView>(R.id.tvGraphic).setText(R.string.graphic_high)
            3 -> requireView().findViewById<TextView>(R.id.tvGraphic).setText(R.string.graphic_ultra)
        }

        requireView().findViewById<RelativeLayout>(R.id.rlGraphicSpinner).setOnClickListener {
            // The branch compares the shown label text, not the stored number; only from the off
            // state is a warning shown first.
            val tvGraphic = requireView().findViewById<TextView>(R.id.tvGraphic).text.toString()
            if (tvGraphic == getString(R.string.graphic_off)) {
                // The warning cannot be dismissed by tapping outside; only its buttons close it,
                // and "Повысить" opens the level picker.
                MaterialDialog.Builder(activity!!)
                        .content("Не рекомендуем поднимать графику игры, если у Вас слабое мобильное устройство.")
                        .cancelable(false)
                        .negativeText("Отменить")
                        .positiveText("Повысить")
                        .onPositive { _, _ ->
                            showSpinnerAlertDialog()
                        }.show()
            } else {
                showSpinnerAlertDialog()
            }
        }

        // When winter_mode is missing, it is written as true through vegetationGraphicSelected,
        // which calls initSpinner again.
        val vegetationDisableIniStr =
            (activity as HomeActivity).getIni("game", "winter_mode")
        val vegetationDisableIni = if (vegetationDisableIniStr != null) {
            try {
                vegetationDisableIniStr.toBoolean()
            } catch (e: Exception) {
                vegetationGraphicSelected(true)
            }
        } else {
            vegetationGraphicSelected(true)
        }
    }

    /**
     * Off and normal are written at once; high and ultra ask for confirmation first. putIni errors
     * are swallowed, and initSpinner then shows whatever the store still holds.
     */
    private fun showSpinnerAlertDialog() {
        val dialog = SpinnerAlertDialog(context!!)
        dialog.graphicOff {
            try {
                (activity as HomeActivity).putIni("game", "increase_graph_lvl", 0)
            } catch (e: Exception) {

            }
            initSpinner()
        }
        dialog.graphicNormal {
            try {
                (activity as HomeActivity).putIni("game", "increase_graph_lvl", 1)

            } catch (e: Exception) {

            }
            initSpinner()
        }
        dialog.graphicHigh {
            // If "Отменить" is pressed, nothing is written and the level stays as it was.
            MaterialDialog.Builder(activity!!)
                    .content("Вы действительно хотите поднять графику игры до высоких? \nДанное изменение может снизить быстродействие игры, если у Вас слабое мобильное устройство")
                    .cancelable(false)
                    .negativeText("Отменить")
                    .positiveText("Повысить")
                    .onPositive { _, _ ->
                        highGraphicSelected()
                    }.show()
        }
        dialog.graphicUltra {
            MaterialDialog.Builder(activity!!)
                    .content("Вы действительно хотите поднять графику игры до ультра? \nДанное изменение может снизить быстродействие игры, если у Вас слабое мобильное устройство")
                    .cancelable(false)
                    .negativeText("Отменить")
                    .positiveText("Повысить")
                    .onPositive { _, _ ->
                        ultraGraphicSelected()
                    }.show()
        }

        // All callbacks are registered before create, so the built dialog has them.
        dialog.create().show()
    }

    private fun showVegetationSpinnerAlertDialog() {
        val dialog = SpinnerAlertDialog(context!!)
        // showVegetation(true) is called before create, together with the vegetationOn and
        // vegetationOff callbacks.
        dialog.showVegetation(true)
        dialog.vegetationOn {
            // vegetationGraphicSelected already runs initSpinner, so the label refresh happens
            // twice on this path.
            vegetationGraphicSelected(true)
            initSpinner()
        }
        dialog.vegetationOff {
            vegetationGraphicSelected(false)
            initSpinner()
        }

        dialog.create().show()
    }

    /**
     * Runs only from the confirmation for high graphics and stores level 2.
     */
    private fun highGraphicSelected() {
        try {
            (activity as HomeActivity).putIni("game", "increase_graph_lvl", 2)
        } catch (e: Exception) {
        }
        initSpinner()
    }

    /**
     * turn is stored as a boolean under winter_mode in section game.
     */
    private fun vegetationGraphicSelected(turn: Boolean) {
        try {
            (activity as HomeActivity).putIni("game", "winter_mode", turn)
        } catch (e: Exception) {
        }
        initSpinner()
    }

    /**
     * Runs only from the confirmation for ultra graphics and stores level 3.
     */
    private fun ultraGraphicSelected() {
        try {
            (activity as HomeActivity).putIni("game", "increase_graph_lvl", 3)
        } catch (e: Exception) {
        }
        initSpinner()
    }

    override fun onStart() {
        super.onStart()
        // Both bars start from 0 before loading; this is not a user change, so nothing is written.
        // Without permission they stay at 0, which means 7 and 30.
        requireView().findViewById<SeekBar>(R.id.sbChat).progress = 0
        requireView().findViewById<SeekBar>(R.id.sbFps).progress = 0

        if (EasyPermissions.hasPermissions(
                activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            initIniFile()
        }

        // A fresh thumb layout replaces the shared one on each start.
        thumbView =
            LayoutInflater.from(activity).inflate(R.layout.layout_seekbar_thumb, null, false)
    }

    override fun onResume() {
        super.onResume()
        // onResume loads again, so after a start initIniFile is launched twice; each run only
        // reads the store and resets the views.
        if (EasyPermissions.hasPermissions(
                activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            initIniFile()
        }
    }

    /**
     * Sets the number, measures with 0, 0 (unspecified, so the layout takes its natural size),
     * lays it out at that size and draws it into an ARGB bitmap. If the layout measures to zero
     * width or height, createBitmap throws.
     */
    fun getThumb(progress: Int, thumbView: View): Drawable {
        thumbView.findViewById<TextView>(R.id.tvProgress).text = "" + progress
        thumbView.measure(0, 0)
        val bitmap = Bitmap.createBitmap(
            thumbView.measuredWidth, thumbView.measuredHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        thumbView.layout(0, 0, thumbView.measuredWidth, thumbView.measuredHeight)
        thumbView.draw(canvas)
        return BitmapDrawable(resources, bitmap)
    }

    /**
     * Asks HomeActivity to prepare the INI file first, then reads values only if the activity
     * exists, permission is held and appInstalledOrNot returns true; otherwise the views keep
     * their current state.
     */
    fun initIniFile() {
        GlobalScope.launch(Dispatchers.Main) {
            (activity as HomeActivity).initIniFile()

            if (activity != null && EasyPermissions.hasPermissions(
                    activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) && HomeActivity.appInstalledOrNot(activity!!)
            ) {
                // These defaults, 30, 7 and unchecked, apply to any key that is missing.
                var fps_limit = fpsMin
                var pagesize = chatMin
                var timestamp = false

                if (activity != null) {

                    val fpsLimitIni =
                        (activity as HomeActivity).getIni("game", "fps_limit")
                    // A non-numeric fps_limit falls back to 30.
                    fps_limit = if (fpsLimitIni != null) {
                        try {
                            fpsLimitIni.toInt()
                        } catch (e: Exception) {
                            fpsMin
                        }
                    } else {
                        fpsMin
                    }
                    val pagesizeIni =
                        (activity as HomeActivity).getIni("gui", "pagesize")
                    // An unparseable pagesize keeps the default 7.
                    if (pagesizeIni != null) {
                        try {
                            pagesize = pagesizeIni.toInt()
                            // An old chat page size of 5 is raised to 7
                            if (pagesize == 5) {
                                (activity as HomeActivity).putIni(
                                    "gui",
                                    "pagesize",
                                    7
                                )
                                pagesize = 7
                            }
                        } catch (e: Exception) {
                        }
                    }
                    val timestampIni =
                        (activity as HomeActivity).getIni("gui", "timestamp")
                    // toBoolean is true only for "true" in any letter case; any other text gives
                    // false.
                    timestamp = if (timestampIni != null) {
                        timestampIni.toBoolean()
                    } else {
                        false
                    }
                }

                // For example, a page size of 10 gives progress 3. A smaller size such as 4 is
                // clamped to progress 0, while the thumb still shows 4.
                var pz = pagesize - chatMin
                if (pz < 0) pz = 0
                requireView().findViewById<SeekBar>(R.id.sbChat).progress = pz

                // Inflates the thumb here if it does not exist yet, so the thumb drawing below has
                // a view to use.
                if (thumbView == null) {
                    thumbView = LayoutInflater.from(activity)
                        .inflate(R.layout.layout_seekbar_thumb, null, false)
                }
                if (thumbView != null) {
                    requireView().findViewById<SeekBar>(R.id.sbChat).setThumb(
                        getThumb(
                            pagesize,
                            thumbView!!
                        )
                    )
                }
                // For example, fps_limit 60 gives progress 30; SeekBar itself clamps values above
                // its maximum.
                var fps = fps_limit - fpsMin
                if (fps < 0) fps = 0
                requireView().findViewById<SeekBar>(R.id.sbFps).progress = fps
                if (thumbView != null) {
                    requireView().findViewById<SeekBar>(R.id.sbFps).setThumb(
                        getThumb(
                            fps_limit,
                            thumbView!!
                        )
                    )
                }
                // setChecked does not fire the click listener, so loading the value does not write
                // it back.
                requireView().findViewById<CheckBox>(R.id.cbTimestamp).setChecked(timestamp)
            }
        }
    }

    /**
     * Same as initIniFile, whose work is already launched as a coroutine.
     */
    fun initIniFileAsync() {
        initIniFile()
    }
    /**
     * Reloads all controls from the store; requireView throws if the fragment has no view.
     */
    fun resetSettings() {
        if(requireView().findViewById<SeekBar>(R.id.sbFps) != null) {
            initIniFile()
        }
    }
}
