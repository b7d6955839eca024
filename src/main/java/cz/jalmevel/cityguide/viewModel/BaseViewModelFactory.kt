/*
 * Wraps a lambda as a ViewModelProvider.Factory. create ignores modelClass and casts whatever the
 * lambda returns.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class BaseViewModelFactory<T>(val creator: () -> T): ViewModelProvider.Factory{

    override fun <VM : ViewModel> create(modelClass: Class<VM>): VM {
        // The caller must pass a creator that builds the requested ViewModel type.
        return creator() as VM
    }

}
