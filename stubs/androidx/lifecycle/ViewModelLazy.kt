/*
 * Stand-in for lifecycle-viewmodel-ktx's ViewModelLazy (not served here), which the served fragment-ktx
 * builds for `by viewModels()`: gets the view model from the store and factory on first use.
 */
package androidx.lifecycle

import kotlin.reflect.KClass

class ViewModelLazy<VM : ViewModel>(
    private val viewModelClass: KClass<VM>,
    private val storeProducer: () -> ViewModelStore,
    private val factoryProducer: () -> ViewModelProvider.Factory
) : Lazy<VM> {
    private var cached: VM? = null

    override val value: VM
        get() = cached ?: ViewModelProvider(storeProducer(), factoryProducer()).get(viewModelClass.java).also { cached = it }

    override fun isInitialized() = cached != null
}
