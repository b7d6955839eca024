/*
 * Shows a parking payment detail as a list of widgets on a section screen. The payment passed
 * through newInstance arguments is posted to the view model, and the observer of paymentResVal
 * calls showData, which rebuilds the whole list. Pull-to-refresh posts the payment id back to the
 * view model. The loading and error LiveData drive the refresh spinner and an OK dialog.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.MPLAPaymentRes
import cz.jalmevel.cityguide.viewModel.MPError
import cz.jalmevel.cityguide.viewModel.MplaDetailViewModel
import cz.jalmevel.cityguide.widget.MPLAImageTextWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class MplaDetailFragment : SectionWidgetFragment() {

    companion object {
        val DATA = "DATA"

        /**
         * The payment is stored under DATA, and both onCreate and refresh read it back from the
         * arguments.
         */
        fun newInstance(data: MPLAPaymentRes): MplaDetailFragment {
            val f = MplaDetailFragment()
            val b = Bundle()
            b.putParcelable(DATA, data)
            f.arguments = b

            return f
        }
    }

    /**
     * The view model is scoped to this fragment and created on first access.
     */
    val mpladetailViewModel: MplaDetailViewModel by lazy {
        ViewModelProvider(this).get(MplaDetailViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSectionTitle("Přehled parkování")

        // The swipe spinner follows the loading state, so it stops when loading turns false.
        mpladetailViewModel?.loading?.observe(this, Observer {
            w.swipeLayout?.isRefreshing = it
        })

        w.swipeToRefresh {
            refresh()
        }

        mpladetailViewModel.error?.observe(this, Observer {

            it?.let {
                showError(it)
            }
        })

        // Null values are ignored here, so posting null does not clear the shown list.
        mpladetailViewModel.paymentResVal?.observe(this, Observer {
            it?.let {
                showData()
            }
        })

        // postValue delivers the value later on the main thread, after the observers above are
        // registered, and the initial payment then reaches showData.
        mpladetailViewModel.paymentResVal.postValue(
                (arguments?.getParcelable(MplaDetailFragment.DATA) as MPLAPaymentRes?)
        )
    }

    fun showError(error: MPError) {
        context?.let { ctx ->
            ctx.showOkDialog(error?.title ?: "", error?.subtitle ?: "")
        }
    }

    /**
     * The id comes from the original arguments, not from the latest paymentResVal, and nothing is
     * posted when the id is null.
     */
    fun refresh() {
        (arguments?.getParcelable(MplaDetailFragment.DATA) as MPLAPaymentRes?)?.id?.let {
            mpladetailViewModel.paymentId.postValue(it)
        }
    }

    override fun showData() {

        // The list is built only from the current value. When it is null, the adapter keeps its
        // old contents.
        mpladetailViewModel.paymentResVal.value?.let { paymentDetail ->
            val list = MyDynamicWidgetListModel()

            val header = W.departsDepartsHeader("Pro znovu načtení aktuálního přehledu potáhněte směrem dolů. Za úspěšnou platbu parkovného je považován stav \"Zaplaceno\". Detailní informace o úspěšné platbě jsou odeslány na Váš email.")
            list.add(header)

            val tw = W.baseTextWidget(paymentDetail?.text ?: "")
            list.add(tw)

            val card = MPLAImageTextWidget()
            // Missing amount or currency parts become empty strings. For example, amount "50" with
            // no currency gives "50 ".
            card.setText("${paymentDetail.amount ?: ""} ${paymentDetail.currency ?: ""}")
            card.setIconRes(R.drawable.icon_penize_thoseo)
            list.add(card)

            val widget = MPLAImageTextWidget()
            widget.setText(paymentDetail.amount ?: (" " + paymentDetail.currency) ?: "")
            widget.setIconRes(R.drawable.icon_hodiny_thoseo)
            list.add(widget)

            val widget2 = MPLAImageTextWidget()
            widget2.setIconRes(R.drawable.icon_zatrzeno_thoseo)

            // Status is matched exactly and is case-sensitive. Any other value, including null,
            // shows the unknown-state text in yellow.
            when {
                "unpaid" == paymentDetail.status -> {
                    widget2.setText("Neúspěšná platba")
                    widget2.setTextColor(getETColor(appContext, R.color.dotRed))
                }
                "pending" == paymentDetail.status -> {
                    widget2.setText("Platba čeká na dokončení")
                    widget2.setTextColor(getETColor(appContext, R.color.yellow))
                }
                "paid" == paymentDetail.status -> {
                    widget2.setText("Zaplaceno")
                    widget2.setTextColor(getETColor(appContext, R.color.green_light))
                }
                else -> {
                    widget2.setText("Neznámý stav")
                    widget2.setTextColor(getETColor(appContext, R.color.yellow))
                }
            }
            list.add(widget2)

            // The adapter contents are replaced by five widgets in a fixed order: header, text,
            // amount, second card and status.
            w.adapter?.updateData(list)
        }
    }
}
