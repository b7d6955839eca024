/*
 * Builds a service of the reified type K with the config's retrofit object, using
 * DefaultClientConfig when no config is given.
 */
package cz.jalmevel.et_importer.experimental

import cz.jalmevel.et_importer.data.BasePreparatorClientConfig
import cz.jalmevel.et_importer.data.DefaultClientConfig

class ClientCreator {

    companion object {
        inline fun <reified K> create(cfg: BasePreparatorClientConfig = DefaultClientConfig()): K {
            return cfg.retrofit.create(K::class.java)
        }
    }
}
