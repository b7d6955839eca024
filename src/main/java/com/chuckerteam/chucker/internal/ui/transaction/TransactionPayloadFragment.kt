package com.chuckerteam.chucker.internal.ui.transaction

/**
 * Request code that identifies the result of the file picker used to choose where a payload is
 * saved.
 */
private const val GET_FILE_FOR_SAVING_REQUEST_CODE = 43
