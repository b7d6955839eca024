/*
 * Shows payment details as a QR code image with a share button, followed by text lines. The
 * fragment is built either from a payment object plus an optional local image path, or from an
 * item guid whose database attribute is parsed into payment data. showData tries the payment
 * object first and falls back to the guid. In both cases one local lambda builds the widget list
 * and pushes it to the adapter.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Context
import android.os.Bundle
import android.content.Intent
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.PaymentInfo
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidgetWithButton
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

class QrCodeFragment : BaseDynamicWidgetFragmentV2() {

    private var guid: Long? = null
    private var qrCodePath: String? = null
    private var paymentInfo: PaymentInfo? = null

    override var sectionTitle: String = "Platba"

    companion object {
        private const val ITEM_GUID: String = "ITEM_GUID"
        private const val QR_CODE_PATH: String = "QR_CODE_PATH"
        private const val PAYMENT_INFO: String = "PAYMENT_INFO"

        fun newInstance(guid: Long): QrCodeFragment = QrCodeFragment().apply {
            arguments = Bundle().apply { putLong(ITEM_GUID, guid) }
        }

        fun newInstance(paymentInfo: PaymentInfo?, qrCodePath: String?): QrCodeFragment = QrCodeFragment().apply {
            arguments = bundleOf(PAYMENT_INFO to paymentInfo, QR_CODE_PATH to qrCodePath)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // getLong returns 0 when the key is absent, so guid is non-null whenever arguments exist.
        // The payment-object instance still takes the payment path because showData checks
        // paymentInfo first.
        guid = arguments?.getLong(ITEM_GUID)
        paymentInfo = arguments?.getSerializable(PAYMENT_INFO) as? PaymentInfo
    }

    override fun showData() {
        super.showData()
        val prepareWidgets: (payment: PaymentInfo, path: String?) -> Unit = { it, path ->
            val model = MyDynamicWidgetListModel()
            if (it.account == null || it.amount == null) {
                // Reached when the account or the amount is missing. The list then holds only this
                // error text.
                model.add(TextWidget().apply { text = appContext.getString(R.string.error) })
            } else {
                // With a local path, the image is loaded from the resolved file and the button
                // shares that file. If the file cannot be resolved, url is left unset and the
                // button does nothing.
                if (path != null) {
                    val file = PreparatorUtils.getLocalFileFromPath(path)
                    val url = file?.absolutePath
                    model.add(
                        ImageWidgetWithButton().apply {
                            if (url != null) this.url = url
                            heightPx = 600
                            widthPx = 600
                            buttonRes = R.drawable.ic_share
                            setOnClickListener {
                                file?.run { ShareImage(requireActivity(), this).execute() }
                            }
                        }
                    )
                } else {
                    // Without a path, the image comes from a remote generator URL built from the
                    // payment fields. The account is split on '/': for "123456/0800" this gives
                    // accountNumber=123456 and bankCode=0800, while an account without '/' gives
                    // only the account number. Message and variable symbol are appended only when
                    // not blank, and currency and size are fixed.
                    val paylibo = paymentInfo!!.run {
                        val splittedAcount = account?.split("/") ?: emptyList()
                        StringBuilder().apply {
                            append("https://api.paylibo.com/paylibo/generator/czech/image?")
                            append("&accountNumber=${splittedAcount[0]}")
                            if (splittedAcount.size > 1) append("&bankCode=${splittedAcount[1]}")
                            append("&amount=${amount}")
                            if (!message.isNullOrBlank()) append("&message=${message}")
                            if (!variableSymbol.isNullOrBlank()) append("&vs=${variableSymbol}")
                            append("&currency=CZK&size=200")
                        }
                    }.toString()
                    model.add(
                        ImageWidgetWithButton().apply {
                            url = paylibo.toString()
                            heightPx = 600
                            widthPx = 600
                            buttonRes = R.drawable.ic_share
                            // Here the button shares the generator URL as plain text through the
                            // system chooser, not an image file.
                            setOnClickListener {
                                val sendIntent: Intent = Intent().apply {
                                    action = Intent.ACTION_SEND
                                    putExtra(Intent.EXTRA_TEXT, paylibo.toString())
                                    type = "text/plain"
                                }
                                val shareIntent = Intent.createChooser(sendIntent, null)
                                startActivity(shareIntent)
                            }
                        }
                    )
                }
                // Text lines follow the image. Account and amount are always shown, while the
                // variable symbol and message appear only when they are not blank.
                model.add(TextWidget().apply {
                    text = appContext.getString(R.string.account_number_title, it.account)
                })
                if (!it.variableSymbol.isNullOrBlank())
                    model.add(TextWidget().apply {
                        text = appContext.getString(R.string.vs_title, it.variableSymbol)
                    })
                model.add(TextWidget().apply {
                    text = appContext.getString(R.string.amount_title, it.amount.toString())
                })
                if (!it.message.isNullOrBlank())
                    model.add(TextWidget().apply {
                        text = appContext.getString(R.string.message_title, it.message)
                    })
            }

            w.adapter?.updateData(model)
        }
        // paymentInfo?.also returns the payment object, so the guid branch runs only when no
        // payment object was passed. That branch keeps observing the attribute while the fragment
        // is alive, so each change rebuilds the list. An attribute whose value does not convert to
        // payment data leaves the list unchanged.
        paymentInfo?.also {
            prepareWidgets(it, qrCodePath)
        } ?: this.guid?.also { guid ->
            App.database.attributeDao().getAttributeByGuid(guid).observe(
                this,
                Observer<Attribute?> { attribute ->
                    TypeConvertors().paymentFromJson(attribute?.value)
                        ?.also { prepareWidgets(it, attribute!!.path!!.value) }
                }
            )
        }
    }
}
