/*
 * An error's title and subtitle, either of which may be null.
 */
package cz.jalmevel.cityguide.viewModel

data class MPError(val title: String?,
                   val subtitle: String?)
