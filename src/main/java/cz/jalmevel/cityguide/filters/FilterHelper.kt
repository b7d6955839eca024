/*
 * Helpers for section filtering: they open a section's filter dialog at most once, return a
 * fallback value with a debug log, and collect the tag values used by a list of sections.
 */
package cz.jalmevel.cityguide.filters

import androidx.fragment.app.FragmentManager

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.fragment.FilterDialogFragmentFinal
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.et_kutils.DevPrefs

import timber.log.Timber

object FilterHelper {

    fun showFilterDialog(
        sectionGuid: Long,
        sectionColor: Int,
        fragmentManager: FragmentManager,
        filterUsage: FilterUsage = FilterUsage.REGULAR,
        widthDp: Int? = null
    ) {
        val fragmentTag = "dialog_filtering_${sectionGuid}"
        val ft = fragmentManager.beginTransaction()
        // The tag contains the section guid, so an open dialog blocks a second one for the same
        // section but not for other sections.
        val prev = fragmentManager.findFragmentByTag(fragmentTag)
        if (prev == null) {
            val dialog = FilterDialogFragmentFinal.newInstance(sectionColor, sectionGuid, filterUsage, widthDp)
            dialog.show(ft, fragmentTag)
        }
    }

    fun <T> err(fallback: T, errorText: String? = null): T {
        // The message is logged only in dev or debug builds. The fallback is returned in every
        // case.
        if (DevPrefs.isDevOrDebug()) {
            Timber.d(errorText)
        }
        return fallback
    }

    fun List<SectionFull>.extractUsedTags(): Set<String> {
        return when {
            this.isEmpty() -> emptySet<String>()
            else -> this.asSequence()
                .filter { it == this.first() || it.type == SectionType.HEADER.value }
                .flatMap { it.items.asSequence() }
                .filter { it.hidden != true }
                .flatMap { it.attributes.asSequence() }
                .filter { it.type == AttributeType.TAG.value }
                .mapNotNull { it.value }
                .toSet()
        }
    }
}
