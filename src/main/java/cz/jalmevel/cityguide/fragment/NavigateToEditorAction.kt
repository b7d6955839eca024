/*
 * Opens the editor screen for an item through the fragment's navigator and passes the categories
 * extracted from the section.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.NavigationController
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.cityguide.utils.extractCategories

class NavigateToEditorAction(
    private val editorItem: EditorItem,
    private val section: SectionBrief,
    private val fragment: DetailFragment
) : () -> Unit {

    override fun invoke() {
        // Nothing happens when navigator is null.
        fragment.navigator?.navigateToEditorItemFragment(editorItem, section.extractCategories())
    }

}
