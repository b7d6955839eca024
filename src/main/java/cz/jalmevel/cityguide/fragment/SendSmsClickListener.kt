/*
 * Click handler that starts the intent built by IntentUtils.sendSms from a fixed SMSInfo.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.utils.SMSInfo
import cz.jalmevel.et_kutils.IntentUtils

/**
 * The SMSInfo is fixed at construction and reused for every click.
 */
internal class SendSmsClickListener(
    private val fragment: DetailFragment,
    private val sms: SMSInfo
):View.OnClickListener{

    override fun onClick(v: View?) {
        // Missing text or phone become empty strings, so the SMS screen still opens.
        fragment.startActivity(IntentUtils.sendSms(sms.text?:"", sms.phone?:""))
    }
}
