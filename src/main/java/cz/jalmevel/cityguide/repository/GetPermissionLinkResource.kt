/*
 * Requests a PermissionLinkRes for an email address as a network-only resource; createCall passes
 * the email and the magic flag, in that order, straight through to permissionLink.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.model.PermissionLinkRes
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource

class GetPermissionLinkResource(private val email: String, private val magic: Boolean) : NetworkOnlyResource<PermissionLinkRes>() {

    override fun createCall(): LiveData<ApiResponse<PermissionLinkRes>> =
        CityguideClient.mplaInstance.permissionLink(email, magic)
}
