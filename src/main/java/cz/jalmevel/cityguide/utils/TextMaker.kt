/*
 * Turns an item's subtitle template into display text by replacing literal placeholder tags with
 * values taken from the item. The ItemFull form fills dates, release date and publish state, while
 * the Item form fills only the release date. Both return an empty string for a null item or a null
 * or blank subtitle. Text with no tags comes back trimmed but otherwise unchanged.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Item

class TextMaker {
    companion object {
        /**
         * The dollar sign is escaped, so each constant holds the literal tag text, such as
         * ${dates}, and not an interpolated value.
         */
        private const val dates = "\${dates}"
        private const val releaseDate = "\${releaseDate}"
        private const val distance = "\${distance}"
        private const val publishState = "\${publishState}"

        /**
         * Generates subtitle from given arbitrary template and tags
         */
        fun subtitle(item: ItemFull?): String {
            val subtitle = item?.subtitle?.trim() ?: return ""
            if (subtitle.isBlank() || item == null) {
                return ""
            }

            var s = subtitle
            if (s.contains(dates)) {
                // Dates are sorted by start, so the first and last entries bound the range. The
                // continuous long format is used only when DateConverter reports continuity and a
                // compressed list exists.
                val uniqueSortedDates = item.dates.sortedBy { it.startDate }
                val compressedContinuousDates = unnamed.DateConverter.compressedContinuous(uniqueSortedDates)
                s = if (unnamed.DateConverter.isContinuous(uniqueSortedDates) && compressedContinuousDates != null) {
                    subtitle.replace(dates, unnamed.DateConverter.string(compressedContinuousDates.firstOrNull(),
                            compressedContinuousDates.lastOrNull(),
                            unnamed.DateConverter.DateFormat.longWithTimeContinuous))
                } else {
                    // Otherwise the range runs from the first start to the last end of the sorted
                    // relevant dates only, and a null list passes null bounds to
                    // DateConverter.string.
                    val relevantDates = ItemUtils.getRelevantDates(item.dates)
                    val sortedRelevantDates = relevantDates?.sortedBy {
                        it.startDate
                    }
                    val str = unnamed.DateConverter.string(sortedRelevantDates?.firstOrNull()?.startDate, sortedRelevantDates?.lastOrNull()?.endDate, unnamed.DateConverter.DateFormat.shortWithTime)
                    subtitle.replace(dates, str)
                }
            }
            if (s.contains(releaseDate)) {
                // A release date is a single point, so null is passed as the second bound.
                s = s.replace(releaseDate, unnamed.DateConverter.string(item.releaseDate, null, unnamed.DateConverter.DateFormat.releaseDate))
            }
            if (s.contains(distance)) {
                // TODO: not parametrizable yet.
            }
            if (s.contains(publishState)) {
                // The state text is taken from the item's originaEditorItem, not from the subtitle
                // itself.
                s = s.replace(this.publishState, EditorItem.getPublishStateString(item.originaEditorItem))
            }
            return s
        }

        /**
         * Generates subtitle from given arbitrary template and tags
         */
        fun subtitle(item: Item?): String {
            val subtitle = item?.subtitle?.trim() ?: return ""
            if (subtitle.isNullOrBlank()) {
                return ""
            }

            var s = subtitle
            if (s.contains(releaseDate)) {
                s = s.replace(releaseDate, unnamed.DateConverter.string(item.releaseDate, null, unnamed.DateConverter.DateFormat.releaseDate))
            } else if (s.contains(distance)) {
                // TODO: not parametrizable yet.
            }
            return s
        }
    }
}
