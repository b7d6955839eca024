package cz.jalmevel.cityguide.filters

import android.graphics.Color
import android.widget.CompoundButton
import androidx.annotation.MainThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.widget.ChipsWidget
import cz.jalmevel.cityguide.widget.FilterHeaderWidget
import cz.jalmevel.cityguide.widget.FilterRadioButtonWidget
import cz.jalmevel.cityguide.widget.FilterRowWidget
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.network.util.AbsentLiveData
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

class FilterTree(
    control: ControlFull,
    val settings: FilterTreeSettings,
    private val prefsHandler: FilterSharedPrefsHandler? = null,
    usedValuesLowercase: Set<String>? = null
) {

    companion object {
        @MainThread
        /**
         * It is responsibility of owner of section to provide color
         */
        private fun getFilterTreeSettings(control: ControlFull, sectionColorStringWithoutHex: String?): FilterTreeSettings {
            // An invalid or empty section color falls back to the default section color instead of
            // failing.
            val color = try {
                Color.parseColor("#$sectionColorStringWithoutHex")
            } catch (e: Exception) {
                etColor(R.color.defaultSectionColor)
            }

            return try {
                Moshi
                    .Builder()
                    .add(KotlinJsonAdapterFactory())
                    .build()
                    .adapter(FilterTreeSettings::class.java)
                    .fromJson(
                        control.value ?: throw Exception("Missing filter control value")
                    )
                        ?: throw Exception("Filter settings Parsed as null")
            } catch(e: Exception) {
                // Missing, unparsable or null settings JSON yields default settings, and the
                // section color is applied in every case.
                FilterTreeSettings()
            }.also {
                it.primaryColor = color
            }
        }

        /**
         * Given sections with control, returns livedata with danymic UI for control values and
         * locally persisted selection state.
         */
        @androidx.annotation.MainThread
        fun asLiveData(
            sections: List<SectionFull>,
            controlType: ControlType = ControlType.FILTER,
            forcedSettings: FilterTreeSettings? = null
        ): LiveData<FilterTree> {
            val section = sections.firstOrNull() ?: return AbsentLiveData.create()
            val control = section.controls.firstOrNull { it.type == controlType.value } ?: return AbsentLiveData.create()

            val settings: FilterTreeSettings =
                forcedSettings ?: getFilterTreeSettings(control, section.color)

            if (settings.allCheckedByDefault) {
                settings.defaultValues = FilterParser.allAsDefaults2And3(control)
            }
            // Checked after allCheckedByDefault, so when both flags are set the last option wins
            // as the only default.
            if (settings.exactlyOneCheckedLast) {
                settings.defaultValues = FilterParser.last2(control)
            }

            val liveData = MediatorLiveData<FilterTree>()

            // allow shared prefs persistence for checked values at all
            val prefsHandler: FilterSharedPrefsHandler? = if (settings.savePreferences) {
                FilterSharedPrefsHandler(
                    sectionGuid = section.guid,
                    customPostfix = settings.customPostfix,
                    defaultValues = settings.defaultValues.map { it.toLowerCase(LOCALE) }.toSet()
                )
            } else {
                null
            }

             val usedValues = if (settings.ignoreNotUsed) with(FilterHelper) { sections.extractUsedTags() } else null

            val filterTree = FilterTree(
                control = control,
                settings = settings,
                prefsHandler = prefsHandler,
                usedValuesLowercase = usedValues
            )

            if (settings.savePreferences) {
                // The !! holds because prefsHandler is built exactly when savePreferences is true.
                // Stored selection always overrides the tree's parsed state here, an empty or null
                // stored set clearing every selection.
                liveData.addSource(prefsHandler!!.selectedLiveData) {
                    filterTree.updateFromValuesSet(it ?: emptySet())
                }
            }

            liveData.addSource(filterTree.changed) {
                liveData.postValue(filterTree)
            }

            return liveData
        }
    }

    private var roots: List<Filter> = FilterParser.parse(control.options).also { list ->
        // at the beginning mark hidden values which are not used in any object provided
        if (usedValuesLowercase != null) {
            // Third-level values not present in any item's tags are hidden; the second pass below
            // must run after this one because it reads the children's hidden flags.
            list.process({ _ -> }, { _ -> }) { child, _ ->
                child.hidden = !usedValuesLowercase.contains(child.valueLowerCase)
            }
            // if all 3rd are hidden, hide also parent - main category (2rd layer)
            list.process({ _ -> }, { f2 ->
                f2.hidden = if (f2.children.isEmpty()) {
                    !usedValuesLowercase.contains(f2.valueLowerCase)
                } else {
                    f2.children.all { it.hidden }
                }
            }) { _, _ -> }
        }
    }

    private val changed: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * True when all items are to be shown because no visible filter is selected,
     * neither in main filter (2nd layer) nor in subfilter (3rd layer).
     */
    fun noFiltered(): Boolean {
        // Only visible selections count, so a selection limited to hidden filters still means
        // nothing is filtered.
        return settings.showAllWhenNoFilter && getFlattenedSelectedNotHiddenTexts().isEmpty()
    }

    /**
     * Updates given chips widget (or a new one) with this tree.
     */
    fun renderToChips(chipsWidget: ChipsWidget?): ChipsWidget {
        return (chipsWidget ?: ChipsWidget()).apply {
            update(this@FilterTree)
        }
    }

    /**
     * Handler that opens the filter dialog; does nothing by default.
     */
    @Transient
    var showFilterDialog: () -> Unit = {}

    /**
     * Renders filter tree structure providing rows and headers widget
     */
    fun renderToWidgets(usage: FilterUsage): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {

        val ret = mutableListOf<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()

        // without 3rd level, 2nd level filters are rendered as plain rows
        val showOnly2ndLayer = !anyLevel3()

        roots.process({
            // renders a header for each root when there are more roots
            if (roots.size > 1) {
                ret.add(toHeaderWidget(it, primary = false))
            }
        }, {
            // Map-style usage renders every second-level filter as a radio button, hidden ones
            // included, and never reaches the third level rows below.
            if (usage == FilterUsage.MAPBOX_STYLE) {
                // plain radio buttons are used on mapbox style map filters
                ret.add(toRadioButtonWidget(it))
            } else if (!it.hidden) {
                ret.add(
                    if (showOnly2ndLayer) {
                        toRowWidget(it, usage == FilterUsage.MAPBOX_LAYER)
                    } else {
                        toHeaderWidget(it)
                    }
                )
            }
        }, {child, parent ->
            if (!child.hidden) {
                ret.add(toRowWidget(filter = child, mapLayer = usage == FilterUsage.MAPBOX_LAYER))
            }
        })

        return ret
    }

    fun shouldShowItem(item: ItemFull): Boolean {
        val tags = item.attributes.filter { it.type == AttributeType.TAG.value }.mapNotNull { it.value?.toLowerCase(LOCALE) }
        val orFilters = mutableListOf<Filter>()
        val andFilters = mutableListOf<Filter>()
        // Roots whose type is not OR are treated as AND, so every such root must match a tag and
        // any single OR root with a match is enough.
        roots.partition { it.type == FilterType.OR }.apply {
            orFilters.addAll(this.first)
            andFilters.addAll(this.second)
        }

        for (root in andFilters) {
            // Lazy so the subtree scan only runs when showAllWhenNoFilter is set; otherwise every
            // AND root must match regardless of selection.
            val isSomethingSelected = lazy {
                root.children.any { it.selected } || root.children.flatMap { it.children }
                    .any { it.selected }
            }
            if (!settings.showAllWhenNoFilter || isSomethingSelected.value) {
                // at every root there must be tag from tags inside children or children's children
                val foundAtLevel2 = root.children.filter { it.selected }.any { tags.contains(it.valueLowerCase) }
                val foundAtLevel3 = root.children.flatMap { it.children }.filter { it.selected }.any { tags.contains(it.valueLowerCase) }
                if (!foundAtLevel2 && !foundAtLevel3) {
                    return false
                }
            }
        }

        for (root in orFilters) {
            val isSomethingSelected = lazy {
                root.children.any { it.selected } || root.children.flatMap { it.children }
                    .any { it.selected }
            }

            // An OR root with nothing selected lets every item through when showAllWhenNoFilter is
            // on, which also skips the remaining OR roots.
            if (settings.showAllWhenNoFilter && !isSomethingSelected.value) {
                return true
            }

            if (root.children.filter { it.selected }.any { tags.contains(it.valueLowerCase)}) {
                return true
            }
            if (root.children.flatMap { it.children }.filter { it.selected }.any { tags.contains(it.valueLowerCase) }) {
                return true
            }
        }
        // Reached when no OR root matched; with no OR roots at all, passing every AND root is
        // enough for the item to be shown.
        return orFilters.isEmpty()
    }

    /**
     * Updates selection from the given set of lowercase values and notifies about the change.
     */
    fun updateFromValuesSet(set: Set<String>) {
        roots.process({ _ -> }, {
            // Second level is set first so the third-level step below can copy a selected parent
            // down to every child.
            it.selected = set.contains(it.valueLowerCase)
        }, {child, parent ->
            // if all parent is checked, all will be checked. Otherwise rely on setting selection only to features rows
            child.selected = parent.selected || set.contains(child.valueLowerCase)
        })
        changed.postValue(true)
    }

    fun setCheckedValue(filter: Filter, checked: Boolean) {

        if (filter.level == FilterLevel.FIRST) {
            FilterHelper.err(null, "Cannot call setCheckedValue() on FilterLevel.FIRST")
            return
        }

        if (settings.exactlyOneCheckedLast) {
            // Only the first root's children are cleared, so this single-choice mode assumes one
            // root; the checked argument is ignored and the tapped filter always ends up selected.
            roots.first().children.forEach { it.selected = false }
            filter.selected = true

            // With persistence the tree is refreshed through the prefs LiveData source, which
            // calls updateFromValuesSet and posts the change, so no direct post is needed here.
            if (prefsHandler != null) {
                prefsHandler.updateSelected(getFlattenedSelectedValuesSet())
            } else {
                changed.postValue(true)
            }
        } else {

            filter.selected = checked
            filter.children.forEach { it.selected = checked }

            // Changing a single child means the parent no longer stands for "all children", so the
            // parent is unchecked while the other children keep their state.
            if (filter.level == FilterLevel.THIRD) {
                getParentFor3rd(filter)?.selected = false
            }

            if (prefsHandler != null) {
                prefsHandler.updateSelected(getFlattenedSelectedValuesSet())
            } else {
                changed.postValue(true)
            }
        }
    }

    fun anyLevel3(): Boolean {
        return roots.flatMap { it.children }.any { it.children.isNotEmpty()}
    }

    private fun toHeaderWidget(filter: Filter, primary: Boolean = true): FilterHeaderWidget {
        return FilterHeaderWidget().apply {
            this.headerText = filter.text
            this.checked = filter.selected
            this.setBackgroundColor(if (primary) settings.primaryColor else Color.DKGRAY)
            this.onCheckedChanges = CompoundButton.OnCheckedChangeListener{ _, checked ->
                setCheckedValue(filter, checked)
            }
            this.showSwitch =  primary
        }
    }

    private fun toRowWidget(filter: Filter, mapLayer: Boolean = false): FilterRowWidget {
        return FilterRowWidget().apply {
            this.rowText = filter.text
            this.checked = filter.selected
            this.tintColor = settings.primaryColor
            this.rowIcon = filter.icon
            this.useMapIcon = mapLayer
            this.onCheckedChanges = CompoundButton.OnCheckedChangeListener{ _, checked ->
                setCheckedValue(filter, checked)
            }
        }
    }

    private fun toRadioButtonWidget(filter: Filter): FilterRadioButtonWidget {
        return FilterRadioButtonWidget().apply {
            this.rowText = filter.text
            this.checked = filter.selected
            this.tintColor = settings.primaryColor
            this.rowIcon =filter.icon
            this.onCheckedChanges = CompoundButton.OnCheckedChangeListener{ _, checked ->
                setCheckedValue(filter, checked)
            }
        }
    }

    private fun getParentFor3rd(filter: Filter): Filter? {
        var ret: Filter? = null
        roots.process({ _ -> }, { _ -> }, { fa, fb ->
            if (filter == fa) {
                ret = fb
            }
        })
        return ret
    }

    /**
     * Walks the three levels of the tree: roots, their children and their children's children
     * (the last one together with its parent).
     */
    private fun List<Filter>.process(
        callback1: (Filter) -> Unit,
        callback2: (Filter) -> Unit,
        callback3: (Filter, Filter) -> Unit
    ) {
        forEach { first ->
            callback1(first)
            first.children.forEach { second ->
                callback2(second)
                second.children.forEach { third ->
                    callback3(third, second)
                }
            }
        }
    }

    /**
     * Get flat list of not hidden filters (3rd level respecting also 2nd level) selected values as a set of texts
     */
    private fun getFlattenedSelectedNotHiddenTexts(): Set<String> {
        return mutableSetOf<String>().also { set ->
            roots.flatMap { it.children }.forEach { filterLvl2 ->
                when {
                    // A selected visible parent stands for its whole subtree, so its children are
                    // not added separately; a selected but hidden parent falls through to its
                    // visible selected children.
                    filterLvl2.selected && !filterLvl2.hidden -> set.add(filterLvl2.text)
                    else -> set.addAll(
                        filterLvl2.children.filter { !it.hidden && it.selected }
                            .map { it.text }
                    )
                }
            }
        }
    }

    /**
     * Get flat list of filters (3rd level respecting also 2nd level) selected values as a set of value filter raw strings.
     */
    private fun getFlattenedSelectedValuesSet(): Set<String> {
        return mutableSetOf<String>().also { set ->
            roots.flatMap { it.children }.forEach {filterLvl2 ->
                when {
                    // A selected parent is stored alone; updateFromValuesSet later expands it back
                    // by selecting all its children.
                    filterLvl2.selected -> set.add(filterLvl2.valueLowerCase)
                    else -> set.addAll(
                        filterLvl2.children.filter { it.selected }.map { it.valueLowerCase }
                    )
                }
            }
        }
    }

    private fun join(first: String?, second: String?, divider: String = ","): String {
        return when {
            // Example: join("", "A") gives "A", join("A", null) gives "A", join("A", "B", " & ")
            // gives "A & B"; with both empty or null the result is "".
            first.isNullOrEmpty() -> second ?: ""
            second.isNullOrEmpty() -> first
            else -> "$first$divider$second"
        }
    }

    fun getActiveFiltersString(): String {
        val orFilters = mutableListOf<Filter>()
        val andFilters = mutableListOf<Filter>()
        roots.partition { it.type == FilterType.AND }.apply {
            andFilters.addAll(this.first)
            orFilters.addAll(this.second)
        }

        val ands = andFilters.joinToString(" & ") { f1 ->
            f1.getActiveFiltersForSubtree().joinToString(", ") { it.text }
        }

        val ors = orFilters.joinToString(", ") { f1 ->
            f1.getActiveFiltersForSubtree().joinToString(", ") { it.text }
        }
        return join(ands, ors, " & ")
    }

    /**
     * Same as [getActiveFiltersGrouped], read as a property.
     */
    val activeFiltersGrouped: List<Pair<String, List<Filter>>>
        @JvmName("activeFiltersGroupedValue") get() = getActiveFiltersGrouped()

    fun getActiveFiltersGrouped(): List<Pair<String, List<Filter>>> {
        return roots.map { it.text to it.getActiveFiltersForSubtree() }.filter { it.second.isNotEmpty() }
    }

    /**
     * Same as [getValuesForMapLayers], read as a property.
     */
    val valuesForMapLayers: Map<String, Boolean>
        @JvmName("valuesForMapLayersValue") get() = getValuesForMapLayers()

    /**
     * Same as [getSelectedValueForMapStyles], read as a property.
     */
    val selectedValueForMapStyles: List<String>
        @JvmName("selectedValueForMapStylesValue") get() = getSelectedValueForMapStyles()

    /**
     * Used for mapbox layers visibility. Returns values checked represented by mapbox layer ids and it's visibility boolean
     */
    fun getValuesForMapLayers(): Map<String, Boolean> {
        return mutableMapOf<String, Boolean>().also { ret ->
            roots.process({ _ -> }, { _ -> }, { child, parent -> ret[child.value] = child.selected || parent.selected })
        }
    }

    /**
     * Gets selected values for mapbox map styles.
     */
    fun getSelectedValueForMapStyles(): List<String> {

        val filters = roots.firstOrNull()?.children.orEmpty().toList()
        return when {
            // An empty option list returns a single element from FilterHelper.err instead of an
            // empty list.
            filters.isEmpty() -> listOf(FilterHelper.err("", "Date problem with options"))
            else -> {
                val selected = filters.filter { it.selected }.toMutableList()
                // When nothing is selected the last option is used, matching the
                // exactlyOneCheckedLast default.
                if (selected.isEmpty()) {
                    selected.add(filters.last())
                }
                selected.map { it.value }
            }
        }
    }

    fun deepCopySimple(updateFrom: Set<String>? = null): FilterTree {
        // The copy shares the same settings object and has no prefs handler, so its selection
        // changes only post to its own changed LiveData and are never persisted.
        return FilterTree(
            control = ControlFull(),
            settings = settings
        ).also {
            it.roots = roots.map { f -> f.deepCopy() }
            if (updateFrom != null) {
                it.updateFromValuesSet(updateFrom)
            }
        }
    }

}
