/*
 * Exposes the view model as a read-only property that child dialogs can read.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.viewModel.MpItemsViewModel

/**
 * A fragment holding the MP items view model, so child dialogs (the filter) share its state.
 */
interface MpItemsViewModelInterface {
    val mpItemsViewModel: MpItemsViewModel
}
