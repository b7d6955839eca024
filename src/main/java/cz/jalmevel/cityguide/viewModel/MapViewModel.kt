/*
 * Holds map screen state: a GPX path, a list of item guids, the items loaded for them, and a
 * filtered section list assigned from outside. Setting itemGuids re-runs the database query
 * through switchMap.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.et_kutils.network.util.AbsentLiveData

class MapViewModel(): ViewModel() {


    var gpxPath = MutableLiveData<String>()



    val itemGuids: MutableLiveData<List<Long>> by lazy {
        MutableLiveData<List<Long>>()
    }

    val itemsEager: LiveData<List<ItemFull>> by lazy {
        Transformations.switchMap(itemGuids) {
            // A null guid list yields AbsentLiveData instead of a query.
            if (it == null)
                AbsentLiveData.create()
            else
                App.database.itemDao().loadByGuids(it)
        }
    }

    /**
     * Null until something outside this class assigns it.
     */
    var filteredStaff: LiveData<List<SectionFull>>? = null

}
