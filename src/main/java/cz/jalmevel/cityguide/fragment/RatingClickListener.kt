/*
 * Handles a click on a rating attribute. A user not authorized by FirebaseAuthUtils gets a yes/no
 * dialog that can lead to the profile screen, while an authorized user is sent to the rating
 * dialog for the attribute's value. That dialog receives a refresh delegate whose refresh reloads
 * both the rating widget and the commentary widget.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.widget.RatingCommentaryWidget
import cz.jalmevel.cityguide.widget.RatingWidget
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.showYesNoDialog
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

internal class RatingClickListener(
        private val ratingWidget: RatingWidget,
        private val ratingCommentaryWidget: RatingCommentaryWidget,
        private val attribute: Attribute,
        private val model: MyDynamicWidgetListModel,
        private val fragment: DetailFragment,
        private val item: ItemFull?,
        private val mainImage: Any,
        private val poiItems: List<*>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (!FirebaseAuthUtils.isAuthorized()) {
            // With no context the click is ignored; the lambda passed to the dialog navigates to
            // navigateToProfileNotVerified.
            fragment.context?.let {
                showYesNoDialog(
                        it, fragment.getString(R.string.no_authorized_title), appContext.getString(R.string.no_authorized_text_rating),
                        { _, _ ->
                            fragment.navigator?.navigateToProfileNotVerified()
                        })
            }
        } else if (attribute.value != null)
            // An authorized user with a null value gets nothing; the !! is reached only after the
            // null check.
            fragment.navigator?.navigateToRatingDialogFragment(attribute.value!!, object : IRefreshDelegate {
                override fun refresh() {
                    // Both widgets reload together so the rating and its commentary stay in step.
                    ratingWidget.reload()
                    ratingCommentaryWidget.reaload()
                }
            })
    }
}
