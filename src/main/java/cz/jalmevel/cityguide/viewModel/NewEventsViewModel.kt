package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.network.experimental.map
import cz.jalmevel.et_kutils.network.experimental.switchMap
import cz.jalmevel.et_kutils.network.util.AbsentLiveData
import org.joda.time.LocalDateTime
import java.util.TreeMap

class NewEventsViewModel : ViewModel() {

  /**
   * Must be assigned before itemsFiltered is first read, or the lateinit access throws.
   */
  lateinit var sectionVM: SectionViewModel

  val itemsGuids by lazy { MutableLiveData<List<Long>>() }

  val items: LiveData<List<ItemFull>> by lazy {
    // A null guid list yields an empty LiveData instead of querying the DAO.
    Transformations.switchMap(itemsGuids) { guids ->
      if (guids == null) AbsentLiveData.create()
      else App.database.itemDao().loadByGuids(guids)
    }
  }

  // Keeps items whose dates reach the selected range bounds (start of day of "from", end of day of "to")
  val itemsFiltered: LiveData<List<ItemFull>> by lazy {
    // Re-filters whenever the items, the "from" bound or the "to" bound changes.
    items.switchMap { itemsList ->
      sectionVM.filterFrom.switchMap { from ->
        sectionVM.filterTo.map { to ->
          val from = from?.let { LocalDateTime.fromCalendarFields(it).millisOfDay().withMinimumValue().toDate() }?.time
                       ?: Long.MIN_VALUE
          // A null bound becomes MAX or MIN, so that side of the filter keeps every item whose
          // date has the needed field set.
          val to = to?.let { LocalDateTime.fromCalendarFields(it).millisOfDay().withMaximumValue().toDate() }?.time
                     ?: Long.MAX_VALUE

          // An item needs at least one date with a non-null end at or after "from"; items whose
          // dates all lack an end are dropped.
          itemsList.filter { item -> item.dates.any { it.endDate?.let { it.time >= from } ?: false } }
            .filter { item -> item.dates.isEmpty() || item.dates.any { it.startDate?.let { it.time <= to } ?: false } }
        }
      }
    }
  }

  val filters by lazy { MutableLiveData<TreeMap<String, Set<String>>>() }

}
