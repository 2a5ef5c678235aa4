/*
 * Offers two buttons after wake, one for password unlock and one for watching now, each forwarding
 * its click to a host callback. Watch now takes focus on creation and again on every resume, so a
 * plain D-pad confirm chooses it unless the user moves focus.
 */
package com.telvadex.kidtvlock.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.telvadex.kidtvlock.R
import com.telvadex.kidtvlock.util.bindTvFocusScale

class WakeUnlockChoiceFragment : Fragment() {

    var onPasswordUnlock: (() -> Unit)? = null
    var onWatchNow: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_wake_unlock_choice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val btnPasswordUnlock = view.findViewById<Button>(R.id.btn_password_unlock)
        val btnWatchNow = view.findViewById<Button>(R.id.btn_watch_now)

        // Both buttons share the same scale factor, so neither stands out more than the other when
        // focused.
        btnPasswordUnlock.bindTvFocusScale(1.04f)
        btnWatchNow.bindTvFocusScale(1.04f)

        btnPasswordUnlock.setOnClickListener { onPasswordUnlock?.invoke() }
        btnWatchNow.setOnClickListener { onWatchNow?.invoke() }

        btnWatchNow.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        view?.findViewById<Button>(R.id.btn_watch_now)?.requestFocus()
    }
}
