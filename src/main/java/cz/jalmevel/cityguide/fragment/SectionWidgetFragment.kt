/*
 * Base for section screens. Before the parent's onActivityCreated runs, it reads a serialized
 * SectionBrief from the arguments and copies its title and hex color, plus a darker variant, into
 * the inherited fields. When the options menu is built, it adds one toolbar item per action-bar
 * control of the section. A click on any of these items goes through handleControlClick, which
 * subclasses may override.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor

/**
 *
 * definuje jenom zakladni vzdi kterak se s tim veci bude zajimat o to ktera sekce je
 * pak si to v deriving tridach muzu nastavit
 */
abstract class SectionWidgetFragment(accessibilityIsList: Boolean = true) : BaseDynamicWidgetFragmentV2(accessibilityIsList) {
    /**
     * Empty default, so section is set even when the argument is missing or is not a SectionBrief.
     */
    var section: SectionBrief = SectionBrief()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        try {
            arguments?.getSerializable("BUNDLE_KEY_SECTION")?.let {
                section = it as? SectionBrief ?: section
                section.title?.let { title ->
                    sectionTitle = title
                }
                section.color?.let {
                    // The color is stored without the leading hash, so ff8800 becomes #ff8800. An
                    // unparsable value throws, the catch below swallows it, and the title already
                    // set above stays.
                    sectionColor = Color.parseColor("#$it")
                    sectionColorDark = ColorsUtils.darken(sectionColor, 12)
                }
            }
        } catch (e: Exception) {
            // invalid section arguments are ignored
        }
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Called after super, so the control items are added after whatever the parent adds.
        handleControlsToolbar(section.controls)
    }

    open fun handleControlsToolbar(controls: List<ControlFull>) {
        controls.filter { it.type == ControlType.ACTION_BAR_ICON.value }.forEach {
            if (it.iconUrl.isNullOrBlank()) {
                // Controls without an icon url get a text item, and a null value gives an empty
                // label.
                createCapitalTextMenuItem(it.value ?: "") {
                    handleControlClick(it)
                }
            } else {
                createMenuItem(
                    it.value ?: "",
                    Icon(it.iconUrl, getETColor(appContext, R.color.toolbarMenuItemTint)).drawable
                ) {
                    handleControlClick(it)
                }
            }
        }
    }

    /**
     * An action-bar control opens its url through the navigator.
     */
    open fun handleControlClick(control: ControlFull) {
        navigator?.navigate(control.url)
    }
}
