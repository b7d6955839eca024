/*
 * Single callback handing the updated, non-null MPItem to whatever shows the old one.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.model.MPItem

/**
 * Told about an MP item that changed elsewhere (for example after rating), so the shown one can
 * be replaced.
 */
interface IMpRefreshDelegate {
    fun refresh(mpItem: MPItem)
}
