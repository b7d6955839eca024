/*
 * Turns a tree of list entries into a flat list of dynamic widgets for display. The list overload
 * walks each entry, sends its section to the section overload and its item to the item overload,
 * then recurses into its sub-entries, appending results in that order. The item overload picks a
 * widget and a click action from the item type: a detail screen, a survey, an online attachment or
 * PDF, or a business card. Click actions go through the optional NavigationController, except map
 * screens, which use the MainActivity navigator.
 */
package cz.jalmevel.cityguide

import android.app.Activity
import android.graphics.Color
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.IconStateType
import cz.jalmevel.cityguide.utils.PdfUtils
import cz.jalmevel.cityguide.utils.absolutizeUrlIfConfigured
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.notBlank
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

class ListItemResolver {
    companion object {
        /**
         * Flattens depth-first. For entries [A with sub-entries [B], C] the output is A's section
         * widget, A's item widget, B's widgets, then C's widgets. Null widgets are skipped, so the
         * result can be shorter than the input.
         */
        fun resolve(
            listItems: List<ListItem>, nc: NavigationController?, activity: Activity? = null
        ): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
            val ret = arrayListOf<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()
            // Each call, including each recursive one, starts its own flag, so the first entry of
            // every sub-list is also passed to the section overload as first.
            var first = true
            listItems.forEach { li ->
                li.section?.also { s ->
                    resolve(s, li.parentSection, nc, first, activity)?.also { sw ->
                        ret.add(sw)
                    }
                }
                li.item?.also { i ->
                    resolve(i, li.parentSection, nc)?.also { sw ->
                        ret.add(sw)
                    }
                }
                li.subListItems?.also { sli ->
                    ret.addAll(resolve(sli, nc, activity))
                }
                // Cleared only after the entry's sub-list is handled, so only index 0 of this list
                // is marked first.
                first = false
            }

            return ret
        }

        /**
         * Returns null for a business card without a card attribute value and for an expired
         * survey. Every other type gets a list-item widget whose click action depends on the type.
         */
        fun resolve(
            item: ItemFull,
            parentSection: SectionFull?,
            nc: NavigationController?,
            subtitle: String? = null
        ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>? {
            return when (item.type) {
                ItemType.NONE.value -> {
                    W.listItemWidgetFromPojo(item, parentSection, subtitle, {})
                }
                ItemType.BUSINESS_CARD.value -> {
                    // Uses the first attribute of the matching type; a null value gives no widget.
                    item.attributes.firstOrNull { it.type == AttributeType.BUSINESS_CARD.value }?.value?.let {
                        W.businessCardWidget(it, item, parentSection)
                    }
                }
                ItemType.SURVEY.value -> {
                    // Only changes the icon state below; it never hides the survey.
                    val sent = CityguidePrefs.isSurveySent(item.guid)
                    // A survey without an end date counts as expired
                    val expired = item.dates.firstOrNull()?.endDate?.before(java.util.Date()) ?: true
                    if (!expired) {
                        W.listItemWidgetFromPojo(
                            item, parentSection, subtitle, {
                                nc?.navigateToSurveyDetailPribram(item.guid)
                            }
                        ).apply {
                            // Replaces the icon after the widget is built, so a sent survey shows
                            // the OPEN icon state.
                            icon = Icon(
                                item.iconUrl,
                                appContext.getETColor(R.color.listItemIconTintColor),
                                iconStateType = if (sent) IconStateType.OPEN else IconStateType.DEFAULT
                            )
                        }
                    } else null
                }
                ItemType.DIRECT_ATTACHMENT.value -> {
                    W.listItemWidgetFromPojo(item, parentSection, subtitle,
                        {
                            // If notBlank or absolutizeUrlIfConfigured yields null, no browser tab
                            // is launched.
                            item.attributes.firstOrNull { it.type == AttributeType.FILE_ONLINE.value }
                                ?.let { a ->
                                    val attachment = a.url.notBlank()?.absolutizeUrlIfConfigured()
                                    attachment?.also {
                                        ChromeTabUtils.launch(attachment, etColor(R.color.primaryEtColor))
                                    }
                                }
                            // Runs independently of the lookup above, so an item with both an
                            // online file and a PDF attachment opens both.
                            item.attributes.firstOrNull { it.type == AttributeType.ATTACHMENT_PDF.value }?.also { a ->
                                PdfUtils.showPdf(a)
                            }
                        })
                }
                ItemType.BUS_DEPART.value -> {
                    W.listItemWidgetFromPojo(item, parentSection, subtitle, {
                        nc?.navigateToDetail(itemGuid = item.guid, sectionColor = null)
                    })
                }
                ItemType.BOOKING.value -> W.listItemWidgetFromPojo(item, parentSection, subtitle, {
                    nc?.navigateToDetail(itemGuid = item.guid, sectionColor = null)
                })
                // These four types pass the whole item to the detail screen rather than its guid.
                ItemType.NABIDKA.value, ItemType.POPTAVKA.value, ItemType.DOBROVOLNICTVI.value,
                ItemType.SBIRKA.value -> W.listItemWidgetFromPojo(item, parentSection, subtitle, {
                    nc?.navigateToDetail(item = item, sectionColor = null)
                })
                ItemType.BOOKING.value -> W.listItemWidgetFromPojo(item, parentSection, subtitle, {
                    nc?.navigateToDetail(itemGuid = item.guid, sectionColor = null)
                })
                else -> {
                    W.listItemWidgetFromPojo(item, parentSection, subtitle, {
                        // Stays null when parsing throws. A missing parent section gives "#null",
                        // which parseColor rejects, while a colour "FF0000" becomes "#FF0000" and
                        // parses to red.
                        var col: Int? = null
                        try {
                            col = Color.parseColor("#${parentSection?.color}")
                        } catch (e: Exception) {
                        }
                        // When this holds, items of the news section open in the section pager
                        // with their parent section instead of the detail screen.
                        if (c.hasCarouselNews && "cityguide://news" == parentSection?.url) {
                            nc?.navigateToSectionViewPager(item.guid, parentSection)
                        } else {
                            nc?.navigateToDetail(
                                itemGuid = item.guid, sectionColor = col
                            )
                        }
                    })
                }
            }
        }

        /**
         * Returns null for any section type other than HEADER, MAP and SUBSECTION, and the list
         * overload then drops the entry.
         */
        fun resolve(
            section: SectionFull, parentSection: SectionFull?, nc: NavigationController?,
            first: Boolean = false, activity: Activity? = null
        ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>? {
            return when (section.type) {
                SectionType.HEADER.value -> {
                    val listHeaderWidget =
                        W.listHeaderWidget(section.title, first, section.guid,
                            section.controls.firstOrNull { it.type == AttributeType.HEADER_BUTTON.value }?.let {
                                it.value
                            } ?: "",
                            showAllClick = {
                                val col: Int = try {
                                    // Unlike the item branch, an unparsable parent colour falls
                                    // back to the primary colour instead of null.
                                    Color.parseColor("#${parentSection?.color}")
                                } catch (e: Exception) {
                                    appContext.getETColor(R.color.primaryEtColor)
                                }
                                (activity as? MainActivity)?.let {
                                    it.navigator?.let { nc ->
                                        nc.navigateToSectionMapFragment(
                                            items = ArrayList(section.items),
                                            sectionTitle = section.title ?: "???",
                                            sectionColor = col
                                        )
                                    }
                                }
                            })
                    listHeaderWidget
                }
                SectionType.MAP.value -> {
                    // Same map navigation as the header's show-all click, including the colour
                    // fallback.
                    W.listItemWidgetFromSection(section, parentSection, {
                        val col: Int = try {
                            Color.parseColor("#${parentSection?.color}")
                        } catch (e: java.lang.Exception) {
                            appContext.getETColor(R.color.primaryEtColor)
                        }
                        (activity as? MainActivity)?.let {
                            it.navigator?.let { nc ->
                                nc.navigateToSectionMapFragment(
                                    items = ArrayList(section.items),
                                    sectionTitle = section.title ?: "???",
                                    sectionColor = col
                                )
                            }

                        }
                    })
                }
                SectionType.SUBSECTION.value -> {
                    W.listItemWidgetFromSection(section, parentSection, {
                        // Hands the whole section to the controller; with a null controller the
                        // click does nothing.
                        nc?.navigate(section)
                    })
                }
                else -> {
                    null
                }
            }
        }
    }
}
