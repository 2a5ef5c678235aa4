/*
 * Shows a confirmation screen whose title, optional description and button label come from
 * resource ids the host sets before the view is created. The badge, text and button animate in
 * once on creation. The button click, Enter, D-pad center and Back all go to onConfirm, so the
 * user can leave this screen only through that callback.
 */
package com.telvadex.kidtvlock.ui

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.telvadex.kidtvlock.R

class SuccessFragment : Fragment() {

    var onConfirm: (() -> Unit)? = null
    var titleResId: Int = R.string.password_changed_success
    /**
     * When null, the description view is hidden and the title keeps its layout margin.
     */
    var descriptionResId: Int? = null
    var buttonTextResId: Int = R.string.btn_ok

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_success, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val titleText = view.findViewById<TextView>(R.id.success_text)
        val descriptionText = view.findViewById<TextView>(R.id.success_description)
        val btnConfirm = view.findViewById<Button>(R.id.btn_confirm)

        titleText.setText(titleResId)
        descriptionResId?.let {
            descriptionText.visibility = View.VISIBLE
            descriptionText.setText(it)
            (titleText.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
                (14 * resources.displayMetrics.density).toInt()
        } ?: run {
            descriptionText.visibility = View.GONE
        }
        btnConfirm.setText(buttonTextResId)

        playEntranceAnimation(view)

        btnConfirm.requestFocus()

        btnConfirm.setOnClickListener { onConfirm?.invoke() }

        // Back is handled like confirm, so it never passes to the host and still runs onConfirm.
        view.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_BACK -> {
                        onConfirm?.invoke()
                        true
                    }
                    else -> false
                }
            } else false
        }
    }

    override fun onResume() {
        super.onResume()
        // The button is looked up again because this fragment keeps no field for it.
        view?.findViewById<Button>(R.id.btn_confirm)?.requestFocus()
    }

    private fun playEntranceAnimation(root: View) {
        val badge = root.findViewById<View>(R.id.success_badge)
        val title = root.findViewById<View>(R.id.success_text)
        val description = root.findViewById<View>(R.id.success_description)
        val action = root.findViewById<View>(R.id.btn_confirm)

        // The badge fades in while growing from 82% to full size over 280 ms.
        badge.apply {
            alpha = 0f
            scaleX = 0.82f
            scaleY = 0.82f
            animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(280)
                .start()
        }

        // Index 0, 1 and 2 start after 120, 200 and 280 ms, so title, description and button rise
        // 18 px one after another over 260 ms each.
        listOf(title, description, action).forEachIndexed { index, view ->
            view.apply {
                alpha = 0f
                translationY = 18f
                animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setStartDelay(120L + index * 80L)
                    .setDuration(260)
                    .start()
            }
        }
    }
}
