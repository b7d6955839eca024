/*
 * Declares the single callback through which a scanner widget hands over decoded codes.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import com.google.zxing.Result

/**
 * Gets every code that QRCodeScannerWidget decodes, on the main thread.
 */
interface IQRCodeScannerDelegate {
    fun received(result: Result)
}
