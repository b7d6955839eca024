/*
 * Reads a section's editor settings from its controls. Each helper takes the first control of one
 * ControlType and interprets either its value or its options.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.constant.OptionType
import cz.jalmevel.cityguide.model.SectionBrief

/**
 * Slug of the section in the online editor (SECTION_SLUG control); empty when it has none.
 */
fun SectionBrief.extractSlug(): String =
    controls.firstOrNull { it.type == ControlType.SECTION_SLUG.value }?.value ?: ""

/**
 * Type of the items the editor creates in this section (DEFAULT_ITEM_TYPE control, value is the
 * ItemType code); NONE when it is missing or unknown.
 */
fun SectionBrief.extractDefaultItemType(): ItemType {
    // The value is trimmed before parsing, so " 5 " gives 5, while "abc" or a missing value gives
    // null and ends in NONE.
    val code = controls.firstOrNull { it.type == ControlType.DEFAULT_ITEM_TYPE.value }?.value?.trim()?.toIntOrNull()
    return ItemType.values().firstOrNull { it.value == code } ?: ItemType.NONE
}

/**
 * Categories an editor item of this section can have: the tags of the section's FILTER control
 * (its second and third level options), tag value to shown name. Null when there is no filter.
 */
fun SectionBrief.extractCategories(): HashMap<String, String>? {
    val filter = controls.firstOrNull { it.type == ControlType.FILTER.value } ?: return null
    // First-level options are left out, so only second- and third-level tags become categories.
    val tagLevels = listOf(OptionType.SECOND_LEVEL_FILTER.value, OptionType.THIRD_LEVEL_FILTER.value)
    val categories = HashMap<String, String>()
    // The sort decides the winner when two options share a value, because the later one overwrites
    // the earlier. Options without a value are skipped, and a blank name falls back to the value.
    filter.options.sortedBy { it.sortIndex }.filter { it.type in tagLevels }.forEach { option ->
        option.value?.let { value -> categories[value] = option.name?.takeIf { it.isNotBlank() } ?: value }
    }
    // The result is an empty map, not null, when a filter exists but has no usable tags.
    return categories
}
