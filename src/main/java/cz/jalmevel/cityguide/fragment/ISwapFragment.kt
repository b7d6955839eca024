/*
 * Single parameterless callback; the implementing parent decides which child becomes visible.
 */
package cz.jalmevel.cityguide.fragment

/**
 * Parent fragment that can switch between its child fragments; children reach it through
 * BaseFragment.delegateSwapable and call swap from their swap menu item.
 */
interface ISwapFragment {
    fun swap()
}
