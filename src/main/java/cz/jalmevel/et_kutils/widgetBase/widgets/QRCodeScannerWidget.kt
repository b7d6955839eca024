/*
 * Embeds a camera code scanner as a list item. bind creates one CodeScanner per widget and sends
 * each decoded result to delegate on the UI thread. It then runs startScan, which starts the
 * preview if camera permission is held or otherwise asks for it with request code 7777. The host
 * must call onResume and onPause to start and release the camera, and onRemove releases it when
 * the widget goes.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.Manifest
import androidx.fragment.app.Fragment
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.DecodeCallback
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import kotlinx.android.synthetic.main.widget_qr_code.view.*
import org.jetbrains.anko.runOnUiThread
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class QRCodeScannerWidget(val fragment: Fragment, val delegate: IQRCodeScannerDelegate) : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId: Int = R.layout.widget_qr_code

    var codeScanner: CodeScanner? = null
    /**
     * Zero padding on every side overrides the Defaults values so the preview fills the row.
     */
    override var paddingLeftPx: Int? = 0
    override var paddingRightPx: Int? = 0
    override var paddingTopPx: Int? = 0
    override var paddingBottomPx: Int? = 0

    /**
     * The annotation ties this method to request code 7777, the same code passed to
     * requestPermissions below.
     */
    @AfterPermissionGranted(7777)
    private fun startScan() {

        val perms = arrayOf(Manifest.permission.CAMERA)
        if (EasyPermissions.hasPermissions(appContext!!, *perms)) {
            onResume()
        } else {
            EasyPermissions.requestPermissions(fragment,
                appContext!!.getString(R.string.perms_req_camera_kutils),
                7777,
                *perms)
        }
    }

    override
    fun bind(holder: MyDynamicWidget.DynamicViewHolder) {

        val withView = holder.itemView

        // Created only on the first bind; later binds reuse this scanner and its first
        // scanner_view.
        if (codeScanner == null) {
            codeScanner = CodeScanner(withView.context, withView.scanner_view).apply {
                setDecodeCallback(
                    DecodeCallback { result ->
                        withView.context.runOnUiThread {
                            delegate.received(result)
                        }
                    }
                )
            }
        }

        startScan()
    }

    fun onResume() {
        codeScanner?.startPreview()
    }

    fun onPause() {
        codeScanner?.releaseResources()
    }

    override
    fun onRemove() {
        super.onRemove()
        codeScanner?.releaseResources()
    }
}
