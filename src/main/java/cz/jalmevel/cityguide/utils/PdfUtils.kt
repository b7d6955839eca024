/*
 * Gives a single call for opening a PDF attribute, passing its local path and its absolutized url
 * to PreparatorUtils.showPdf.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.et_importer.util.PreparatorUtils

/**
 * Opens PDF attachments.
 */
object PdfUtils {

    /**
     * Shows the attribute's PDF: the file downloaded at import (path) in the in-app reader or
     * another app; without a path, its url (made absolute when relative).
     */
    fun showPdf(attr: Attribute) {
        PreparatorUtils.showPdf(attr.path?.value, attr.url?.absolutizeUrlIfConfigured(), preferInAppReader = true)
    }
}
