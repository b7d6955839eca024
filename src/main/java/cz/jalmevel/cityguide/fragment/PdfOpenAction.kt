/*
 * Function object that passes its attribute to PdfUtils.showPdf when invoked.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.PdfUtils

class PdfOpenAction(private val attr: Attribute) : () -> Unit {
    override fun invoke() {
        PdfUtils.showPdf(attr)
    }

}
