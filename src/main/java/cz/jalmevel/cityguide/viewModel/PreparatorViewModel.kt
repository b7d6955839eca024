package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.Date
import cz.jalmevel.et_kutils.DateUtils

fun List<ItemFull>.ignoreHiddenAndPassed(): List<ItemFull> {
  // Builds a new list; items whose hidden is null are kept.
  return this.filter { it.hidden != true }.filter { isNotPassed(it.dates) }
}

fun LiveData<List<SectionFull>>.ignoreHiddenAndPassed(): LiveData<List<SectionFull>> {
  // Changes the current value in place without emitting; does nothing while the value is null.
  this.value?.forEach { pojo ->
    pojo.items = pojo.items.filter { it.hidden != true }.filter { isNotPassed(it.dates) }
  }
  return this
}

fun List<SectionFull>.sectionignoreHiddenAndPassed(): List<SectionFull> {
  // Changes each section's items in place and returns the same list.
  this.forEach { sec ->
    sec.items = sec.items.filter { it.hidden != true }.filter { isNotPassed(it.dates) }
  }
  return this
}

// Items without dates never pass; otherwise a date must end in the future or, lacking an end, start today or later
fun isNotPassed(dates: List<Date>): Boolean = dates.isEmpty() || dates.any { it.endDate?.after(java.util.Date()) == true || (it.endDate == null && it.startDate != null && DateUtils.isSameOrAfter(it.startDate!!)) }
