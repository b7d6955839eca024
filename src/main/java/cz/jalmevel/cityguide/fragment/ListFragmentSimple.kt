/*
 * Shows one guide section as a list of widgets. The section comes from the fragment arguments and
 * is read before the base setup runs. showData then sends that section's guid to the shared view
 * model and rebuilds the whole list each time the observed sections emit. Each rebuild lists the
 * section's own records first, then its direct child sections. HEADER children also carry their
 * own child sections and records as a nested list. ListItemResolver turns the items into widgets,
 * and a "no items" text is shown when it returns none.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Activity
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget

open class ListFragmentSimple : BaseDynamicWidgetFragmentV2() {

    var section: SectionBrief = SectionBrief()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        try {
            // If reading or casting the argument fails, the exception is swallowed and the default
            // SectionBrief and current title stay.
            arguments?.getSerializable("BUNDLE_KEY_SECTION")?.let {
                // A value of any other type keeps the current section.
                section = it as? SectionBrief ?: section
                sectionTitle = section.title ?: getString(R.string.app_name)
            }
        } catch (_: Exception) {
        }

        // This runs only after section and sectionTitle have been taken from the arguments.
        super.onActivityCreated(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tint progressBar by sectionColor
        view.findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable?.setColorFilter(sectionColor, PorterDuff.Mode.SRC_IN)
    }

    override fun showData() {
        val secGuid = section.guid
        w.showLoading()
        // postValue delivers the guid asynchronously, so the matching sections arrive later
        // through sections2.
        viewModel.section2Guid.postValue(secGuid)
        viewModel.sections2.observe(this, Observer<List<SectionFull>> {
            val listItems = mutableListOf<ListItem>()
            val main = it
                .find { candidate -> candidate.guid == secGuid }

            // If the requested section is not in this emission, nothing is rebuilt and the loading
            // state stays visible.
            if (main == null) {
                return@Observer
            }
            // order: first the section's records, then the section's sections
            main.items.forEach { recordBrief ->
                listItems.add(ListItem(recordBrief =  recordBrief, sectionFull = main))
            }

            // Direct children are the sections whose sectionSection equals the shown guid; deeper
            // sections appear only nested under HEADER children.
            val directSections = it.filter { candidate -> candidate.sectionSection == secGuid }
            directSections.forEach { sec ->
                // nested list items only for section of type header
                var listItemsForSection: MutableList<ListItem>? = null
                // Non-HEADER children keep nestedDataList as null.
                if (sec.type == SectionType.HEADER.value) {
                    listItemsForSection = mutableListOf()
                    val childSections = it.filter { candidate -> candidate.sectionSection == sec.guid }
                    childSections.forEach { childSec ->
                        if (section.type == SectionType.HEADER.value) {
                            // cannot nest HEADER type to another HEADER
                            if (DevPrefs.isDevOrDebug()) {
                                // When the shown section is itself a HEADER, child sections are
                                // not nested: dev or debug builds throw here, and other builds
                                // skip them.
                                throw IllegalStateException("SectionType.HEADER cannot nest another SectionType.HEADER")
                            }
                        } else {
                            listItemsForSection.add(ListItem(sectionFull =  childSec, parentSection = sec))
                        }
                    }
                    // items of the HEADER section
                    listItemsForSection.addAll(
                        sec.items.map { recordBrief ->
                            return@map ListItem(recordBrief = recordBrief, sectionFull = sec)
                        }
                    )
                }

                listItems.add(ListItem(sectionFull =  sec, nestedDataList = listItemsForSection , parentSection = main))
            }

            val model = MyDynamicWidgetListModel()
            // add spacing
            val space = SpaceWidget().apply {
                heightPx = 8.dp
            }
            model.add(space)

            val baseWidgets = ListItemResolver.resolve(listItems, navigator, activity as Activity?)

            model.addAll(baseWidgets)

            // The spacer always counts as one entry, so zero resolved widgets gives a size of 1
            // and the empty text is added.
            if (model.size < 2) {
                model.add(W.baseTextWidget(appContext.getString(R.string.no_items_there)))
            }

            // If the adapter is null the update is skipped, but loading is still hidden.
            w.adapter?.updateData(model)
            w.hideLoading()
        })
    }
}
