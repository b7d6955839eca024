package cz.jalmevel.cityguide.model

// Masks digits 5-12 of the card number; null for a missing or too short number
val MplaCard?.maskedPan: String?
    get() {
        val pan = this?.pan
        // The eight characters at indexes 4..11 become six asterisks, so a 16-digit number turns
        // into 14 characters: first four, six asterisks, last four.
        return if (pan.isNullOrBlank() || pan.length < 14)
            null
        else pan.replaceRange(4..11, "******").toString()
    }
