package cz.jalmevel.et_kutils

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * The app's Glide module; Glide's annotation processor generates [GlideApp] and GlideRequest
 * from it in this package.
 */
@GlideModule
class EtGlideModule : AppGlideModule() {

    // Modules are registered here, not through the manifest.
    override fun isManifestParsingEnabled(): Boolean = false
}
