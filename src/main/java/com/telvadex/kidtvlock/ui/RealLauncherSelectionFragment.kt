/*
 * Lists the activities that can handle the HOME intent, minus packages LauncherResolver excludes,
 * as D-pad focusable buttons, and passes the confirmed ComponentName to onLauncherSelected.
 * onViewCreated loads the options once through PackageManager, and renderOptions then builds one
 * button per option. Moving focus updates selectedIndex. Clicking, or pressing center or enter on
 * an option, confirms it, and the confirm button confirms whatever index is currently selected.
 */
package com.telvadex.kidtvlock.ui

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.telvadex.kidtvlock.R
import com.telvadex.kidtvlock.util.LauncherResolver
import com.telvadex.kidtvlock.util.PasswordManager
import com.telvadex.kidtvlock.util.bindTvFocusScale

class RealLauncherSelectionFragment : Fragment() {

    /**
     * isCurrentDefault marks the activity the system resolves HOME to right now and adds a suffix
     * to its label, while isInitiallySelected marks the row that gets preselected, which can
     * differ.
     */
    data class LauncherOption(
        val label: String,
        val componentName: ComponentName,
        val isCurrentDefault: Boolean,
        val isInitiallySelected: Boolean
    )

    /**
     * options and optionButtons share indices, and renderOptions keeps them aligned, so index i in
     * one always matches index i in the other.
     */
    private val options = mutableListOf<LauncherOption>()
    private val optionButtons = mutableListOf<Button>()
    /**
     * Stays -1 while nothing is selected, including when the list is empty, and confirmIndex then
     * does nothing.
     */
    private var selectedIndex = -1

    private lateinit var optionsContainer: LinearLayout
    private lateinit var emptyText: TextView
    private lateinit var confirmButton: Button

    /**
     * Set by the host. If it is null, confirming only updates selectedIndex.
     */
    var onLauncherSelected: ((ComponentName) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_real_launcher_selection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        optionsContainer = view.findViewById(R.id.real_launcher_options_container)
        emptyText = view.findViewById(R.id.real_launcher_empty_text)
        confirmButton = view.findViewById(R.id.btn_confirm_real_launcher)

        // The fragment instance outlives its view, so clearing first keeps a recreated view from
        // listing every launcher twice.
        options.clear()
        options.addAll(loadLauncherOptions())
        renderOptions()

        confirmButton.bindTvFocusScale()
        confirmButton.setOnClickListener { confirmSelection() }
    }

    override fun onResume() {
        super.onResume()
        // Focus the selected option if there is one, otherwise the confirm button
        val target = if (selectedIndex in optionButtons.indices) optionButtons[selectedIndex] else confirmButton
        // On the first resume renderOptions has already selected an index, so focus lands on an
        // option unless the list is empty.
        target.requestFocus()
    }

    private fun loadLauncherOptions(): List<LauncherOption> {
        val ctx = requireContext()
        val pm = ctx.packageManager
        val homeIntent = Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) }
        // This is null when nothing resolves HOME, or when LauncherResolver excludes the resolved
        // package.
        val enforcedDefault = homeIntent.resolveActivity(pm)
            ?.takeUnless { LauncherResolver.isExcludedPackage(it.packageName, ctx.packageName) }
        // Duplicates are removed by flattened component name before exclusion, so an activity
        // reported twice becomes one button.
        val candidates = pm.queryIntentActivities(homeIntent, 0)
            .mapNotNull { resolveInfo ->
                val ai = resolveInfo.activityInfo ?: return@mapNotNull null
                LauncherResolver.LauncherCandidate(ai.packageName, ai.name)
            }
            .distinctBy { it.componentName.flattenToString() }
            .filterNot { LauncherResolver.isExcludedPackage(it.packageName, ctx.packageName) }
        val originalDefault = PasswordManager.create(ctx).getOriginalLauncherComponent()

        // Preselection precedence: the live default if it is still a candidate, else the stored
        // original launcher if it is still installed, else LauncherResolver's choice among the
        // candidates.
        val currentDefault = firstExistingComponent(candidates, enforcedDefault)
            ?: firstExistingComponent(candidates, originalDefault)
            ?: LauncherResolver.selectOriginalLauncherComponent(candidates, ctx.packageName)

        // Buttons appear in the order queryIntentActivities returned the activities.
        return candidates.map { candidate ->
            val component = candidate.componentName
            LauncherOption(
                label = loadLabel(candidate.packageName),
                componentName = component,
                isCurrentDefault = componentMatches(enforcedDefault, component),
                isInitiallySelected = componentMatches(currentDefault, component)
            )
        }
    }

    private fun renderOptions() {
        optionButtons.clear()
        optionsContainer.removeAllViews()

        // With no launchers the confirm button is disabled and dimmed, so confirmSelection cannot
        // run with index -1.
        if (options.isEmpty()) {
            emptyText.visibility = View.VISIBLE
            confirmButton.isEnabled = false
            confirmButton.alpha = 0.45f
            return
        }

        emptyText.visibility = View.GONE
        confirmButton.isEnabled = true
        confirmButton.alpha = 1.0f

        options.forEachIndexed { index, option ->
            val button = createOptionButton(option, index)
            optionButtons.add(button)
            optionsContainer.addView(button)
        }

        // If no option is flagged as preselected, the first one is used. For example, flags
        // [false, false] give index 0.
        val initialIndex = options.indexOfFirst { it.isInitiallySelected }.takeIf { it >= 0 } ?: 0
        selectIndex(initialIndex)
        // Focus is requested in post so it happens after the new button is attached to the
        // container.
        optionButtons[initialIndex].post { optionButtons[initialIndex].requestFocus() }
    }

    private fun createOptionButton(option: LauncherOption, index: Int): Button {
        val gap = resources.getDimensionPixelSize(R.dimen.real_launcher_option_gap)
        return Button(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(R.dimen.real_launcher_option_height)
            ).apply {
                bottomMargin = gap
            }
            background = ContextCompat.getDrawable(context, R.drawable.real_launcher_option_background)
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            isFocusable = true
            isFocusableInTouchMode = true
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            // Clearing the transformation method shows labels as they are, with no all-caps
            // styling from the default button.
            transformationMethod = null
            // Removing the state list animator drops the default press and elevation animation,
            // which leaves scaling to bindTvFocusScale.
            stateListAnimator = null
            setPadding(
                resources.getDimensionPixelSize(R.dimen.real_launcher_option_padding_horizontal),
                0,
                resources.getDimensionPixelSize(R.dimen.real_launcher_option_padding_horizontal),
                0
            )
            setTextColor(ContextCompat.getColor(context, R.color.tv_text_primary))
            // getDimension already returns pixels, so the pixel unit keeps the text from being
            // scaled a second time.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.real_launcher_option_text_size))
            text = if (option.isCurrentDefault) {
                getString(R.string.real_launcher_option_current_default, option.label)
            } else {
                option.label
            }
            // Focus alone moves the selection, so the confirm button commits the last option that
            // had focus.
            setOnFocusChangeListener { _, hasFocus -> if (hasFocus) selectIndex(index) }
            setOnClickListener { confirmIndex(index) }
            // Only the key-down of center or enter is consumed and treated as confirmation. Other
            // keys fall through to normal D-pad navigation.
            setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                ) {
                    confirmIndex(index)
                    true
                } else {
                    false
                }
            }
            bindTvFocusScale()
        }
    }

    private fun selectIndex(index: Int) {
        // Ignores out-of-range values such as -1 from an empty list.
        if (index !in options.indices) return
        selectedIndex = index
        optionButtons.forEachIndexed { buttonIndex, button ->
            button.isSelected = buttonIndex == index
        }
    }

    private fun confirmSelection() {
        confirmIndex(selectedIndex)
    }

    private fun confirmIndex(index: Int) {
        // getOrNull turns a stale or -1 index into a no-op instead of an exception.
        val option = options.getOrNull(index) ?: return
        selectedIndex = index
        onLauncherSelected?.invoke(option.componentName)
    }

    /**
     * Returns the candidate's own ComponentName only when it is in the list. A stored launcher
     * that is no longer installed yields null, so the next fallback applies.
     */
    private fun firstExistingComponent(
        candidates: List<LauncherResolver.LauncherCandidate>,
        component: ComponentName?
    ): ComponentName? {
        if (component == null) return null
        return candidates.firstOrNull { componentMatches(component, it.componentName) }?.componentName
    }

    private fun loadLabel(packageName: String): String {
        val pm = requireContext().packageManager
        // getApplicationInfo throws when the package is missing. runCatching catches that, and a
        // failed lookup or a blank label falls back to the package name.
        return runCatching {
            pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: packageName
    }

    private fun componentMatches(candidate: ComponentName?, component: ComponentName?): Boolean {
        // The components are compared by flattened string. Two nulls count as equal, so it returns
        // true when both arguments are null.
        return candidate?.flattenToString() == component?.flattenToString()
    }
}
