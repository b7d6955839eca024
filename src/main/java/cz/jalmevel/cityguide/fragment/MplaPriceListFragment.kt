/*
 * Shows a parking price list for one place and vehicle registration, lets the user edit that
 * registration, and starts a payment for a chosen price item. onCreate subscribes to the view
 * model's LiveData: price results rebuild the screen through showData, both error streams open an
 * OK dialog, one loading flag drives the swipe spinner and the other a loading overlay, and a
 * successful payment opens MplaDetailFragment. refresh posts the PLACE argument and the stored
 * registration into the view model's place and plate LiveData. It runs first in onActivityCreated,
 * after the observers are registered, and again on swipe and after the registration dialog's OK.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.MPLAPaymentReq
import cz.jalmevel.cityguide.model.MplaPriceRes
import cz.jalmevel.cityguide.model.getMaskedPan
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.viewModel.MPError
import cz.jalmevel.cityguide.viewModel.MplaPriceViewModel
import cz.jalmevel.cityguide.widget.MplaPriceWidget
import cz.jalmevel.cityguide.widget.MplaRzButtonWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.isTommorow
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.showOkCancelDialog
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import unnamed.isToday

class MplaPriceListFragment : SectionWidgetFragment() {

    /**
     * Created lazily on first access and scoped to this fragment through ViewModelProvider(this).
     */
    val mplaPriceViewModel: MplaPriceViewModel by lazy {
        ViewModelProvider(this).get(MplaPriceViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sectionTitle = "MPLA ceník"

        // A swipe only re-posts place and plate through refresh; nothing here loads prices
        // directly.
        w.swipeToRefresh {
            refresh()
        }

        // loading, error, errorPayment and loadingPayment are nullable, so no observer is attached
        // when one is null.
        mplaPriceViewModel.loading?.observe(this, Observer {
            w.swipeLayout?.isRefreshing = it
        })

        // it.data may be null, and showData then shows only the title, header and registration
        // button.
        mplaPriceViewModel.parkingRes.observe(this, Observer {
            showData(it.data)
        })

        mplaPriceViewModel.error?.observe(this, Observer {
            it?.let { it1 -> showError(it1) }
        })

        mplaPriceViewModel.errorPayment?.observe(this, Observer {
            it?.let { it1 -> showError(it1) }
        })

        // Navigation happens only for SUCCESS with non-null data; other statuses are ignored by
        // this observer.
        mplaPriceViewModel.paymentRes.observe(this, Observer {
            if (it.status == Status.SUCCESS) {
                it.data?.let {
                    navigator?.navigate(MplaDetailFragment.newInstance(it))
                }
            }

        })

        mplaPriceViewModel.loadingPayment?.observe(this, Observer {
            if (it) {
                w.showLoading()
            } else {
                w.hideLoading()
            }
        })
    }

    /**
     * Missing title or subtitle become empty strings, and nothing is shown while the fragment has
     * no context.
     */
    fun showError(error: MPError) {
        context?.let {
            it.showOkDialog(error.title ?: "", error.subtitle ?: "")
        }
    }

    /**
     * Returns null when there is no TITLE argument, so showData leaves the heading out.
     */
    fun getTitleWidget(): TextWidget? {
        return arguments?.getString(TITLE)?.let { title ->
            TextWidget().apply {
                text = title
                textSizePx = appContext.resources.getDimension(R.dimen.text_biggest)
                accessibilityIsHeader = true
            }
        }
    }

    /**
     * The whole list is rebuilt on every call and handed to the adapter, which diffs it against
     * what it currently shows.
     */
    fun showData(priceRes: MplaPriceRes?) {
        val list: MyDynamicWidgetListModel = MyDynamicWidgetListModel()

        getTitleWidget()?.let { list.add(it) }

        list.add(W.departsDepartsHeader("Pro zjištění cenové nabídky je nutné zadat RZ vozidla. Aplikace automaticky vyplňuje poslední zadaný údaj. Zkontrolujte prosím správnost RZ vozidla."))

        // The button shows the stored registration, and tapping it opens an edit dialog prefilled
        // with the same value.
        val rzWidget = MplaRzButtonWidget().apply {
            text = CityguidePrefs.mplaRz
            onClickListener = View.OnClickListener { v ->
                v.context.let { ctx ->
                    val dialogBuilder = AlertDialog.Builder(ctx).create()
                    dialogBuilder.setTitle("RZ Vozidla")

                    val input = EditText(ctx)
                    input.setText(CityguidePrefs.mplaRz)

                    // The FrameLayout wrapper exists only to give the EditText 18dp of horizontal
                    // padding inside the dialog.
                    val container = FrameLayout(ctx)
                    val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                    container.setPadding(getDp(18), 0, getDp(18), 0)
                    input.layoutParams = params

                    container.layoutParams = params

                    container.addView(input)
                    dialogBuilder.setView(container)
                    // OK saves the text, or an empty string, to prefs, then updates the first
                    // MplaRzButtonWidget in the adapter model. refresh is called only when that
                    // widget is found.
                    dialogBuilder.setButton(AlertDialog.BUTTON_POSITIVE, appContext.getString(R.string.ok)) { _, _ ->
                        CityguidePrefs.mplaRz = input.text?.toString() ?: ""
                        w.adapter?.model?.find { it is MplaRzButtonWidget }?.let {
                            (it as MplaRzButtonWidget).text = input.text?.toString() ?: ""
                            w.adapter?.updateWidget(it)

                            refresh()
                        }
                    }
                    // Cancel leaves prefs and the widget unchanged.
                    dialogBuilder.setButton(AlertDialog.BUTTON_NEGATIVE, appContext.getString(R.string.cancel)) { _, _ -> }
                    dialogBuilder.show()
                }
            }
        }

        list.add(rzWidget)

        // The price section appears only when list is non-null. An empty items list leaves just
        // the bold heading.
        if (priceRes?.list != null) {
            list.add(W.baseTextWidget("Aktualní cenová nabídka pro zónu").apply {
                setTypeface(Typeface.BOLD)
            })

            // Null entries are skipped, and each remaining item becomes one clickable price row.
            priceRes.list?.items?.filterNotNull()?.forEach { mplaItem ->
                val widget = MplaPriceWidget().apply {
                    paddingTopPx = getDp(8)
                    paddingBottomPx = getDp(8)
                    priceListItem = mplaItem
                    // The confirmation text shows "dnes" for today, "zítra" for tomorrow, or the
                    // weekday name. It then shows the from and to times, the masked card, and the
                    // price with its currency. priceListItem here is the widget's own property,
                    // set to mplaItem just above.
                    onClickListener = View.OnClickListener {
                        context?.let {
                            // Choosing "Zaplatit" posts a payment request built from the signed-in
                            // email, the response's piggyback, the card pan, the item index as a
                            // string, and the list id, or an empty string when there is none.
                            it.showOkCancelDialog("Platba parkovaní", "Opravdu si přejete zaplatit parkovaní v této zóně ${mplaItem.from?.let { it1 ->
                                if (it1.isToday()) {
                                    "dnes"
                                } else if (it1.isTommorow()) {
                                    "zítra"
                                } else {
                                    it1.toString(
                                        "EEEE"
                                    )
                                }
                            }} ${mplaItem.from?.toString(
                                FormatterUtils.FMT_HH_MM
                            )} do ${priceListItem?.to?.toString(
                                FormatterUtils.FMT_HH_MM
                            )}.\n\nPlatba bude provedena platebním prostředkem MPLA karta: ${CityguidePrefs.mplaCard?.getMaskedPan()}\n\nCena: ${mplaItem.price} ${mplaItem.currency}", { _, _ ->
                                mplaPriceViewModel.mplaPaymentReq?.postValue(MPLAPaymentReq(
                                    FirebaseAuthUtils.email,
                                    priceRes.piggyback,
                                    CityguidePrefs.mplaCard?.pan,
                                    mplaItem.index?.toString(),
                                    priceRes.list?.id ?: ""
                                ))
                            }, null, "Zaplatit")
                        }
                    }
                }
                list.add(widget)
            }
        }

        // If the adapter is null, the built list is dropped.
        w.adapter?.updateDataUsingDiffByIdStr(list)
    }

    /**
     * The first load is triggered here, so observers from onCreate are already in place to receive
     * its results.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        refresh()
    }

    /**
     * place is posted only when it differs from the view model's current value, and nothing is
     * posted without a PLACE argument.
     */
    fun refresh() {
        arguments?.getString(PLACE)?.let { place ->
            if (mplaPriceViewModel.place.value != place) mplaPriceViewModel.place.postValue(place)
        }

        // Unlike place, plate is posted on every call when non-blank, even if unchanged; a null or
        // blank registration posts nothing.
        CityguidePrefs.mplaRz?.let {
            if (!it.isNullOrBlank()) {
                mplaPriceViewModel.plate.postValue(it)
            }
        }
    }

    companion object {
        const val PLACE = "PLACE"
        const val TITLE = "TITLE"
        /**
         * Both values go into arguments, where refresh reads PLACE and getTitleWidget reads TITLE.
         */
        fun newInstance(place: String, title: String): MplaPriceListFragment {
            val fragment = MplaPriceListFragment()
            val args = Bundle()
            args.putString(PLACE, place)
            args.putString(TITLE, title)
            fragment.arguments = args
            return fragment
        }
    }
}
