/*
 * Shows one MPItem as a scrolling list of widgets that showData builds from scratch and hands to
 * the adapter in a single updateData call. The item comes from saved state or from the arguments
 * bundle made by newInstance. The actionsAvailable list in basicConf decides which action parts
 * appear: rating, content report, discussion, and the delete and edit floating buttons.
 * refreshComments posts the item id to mpItemViewModel, and an observer on its comments LiveData
 * calls showData again each time a response arrives. Editing opens MpItemCreateFragment as a child
 * fragment; changed(), the IItemChangedDelegate callback, pops it, shows the buttons again and
 * redraws with the new item.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.floatingactionbutton.FloatingActionButton
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.BasicConf
import cz.jalmevel.cityguide.model.FilterConf
import cz.jalmevel.cityguide.model.MPActionType
import cz.jalmevel.cityguide.model.MPAuthorizationType
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.repository.MPItemsRepository
import cz.jalmevel.cityguide.utils.CityguideDateUtils
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.viewModel.MpItemViewModel
import cz.jalmevel.cityguide.widget.CommentWidget
import cz.jalmevel.cityguide.widget.MpBusinessCardWidget
import cz.jalmevel.cityguide.widget.MpRatingWidget
import cz.jalmevel.cityguide.widget.SlideWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_gallery.PhotoPagerFragment
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.EtColorRes
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.showOkCancelDialog
import cz.jalmevel.et_kutils.html.parser.HTMLParser
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab

/**
 * Implements IItemChangedDelegate, so changed() can receive a modified item and trigger a full
 * redraw.
 */
class MpItemDetailFragment : BaseDynamicWidgetFragmentV2(false), IItemChangedDelegate {
    /**
     * Scoped to this fragment through ViewModelProvider(this) and created on first access, so
     * refreshComments, the comments observer and showData all use the same instance.
     */
    val mpItemViewModel by lazy {
        ViewModelProvider(this).get(MpItemViewModel::class.java)
    }

    /**
     * Read from arguments in onCreate. A null value hides the rating and report parts, skips the
     * comment request in onCreate and makes clickEdit and clicRemove skip the login step.
     */
    var basicConf: BasicConf? = null

    /**
     * Not read here except to pass it on to MpItemCreateFragment in showEdit.
     */
    var filterConf: FilterConf? = null

    /**
     * Colours the toolbar with sectionColor, sets the detail title and hides the bottom
     * navigation.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, true)
        (activity as MainActivity).supportActionBar?.setTitle(appContext.getString(R.string.detail))
        activity.handleBottomNavigation(false)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state is tried first, so an item set by changed() survives recreation. With no
        // saved state, item stays null until showData falls back to the arguments copy.
        item = savedInstanceState?.getParcelable(MP_ITEM)
        basicConf = arguments?.getParcelable(MP_BASIC_CONF)
        filterConf = arguments?.getParcelable(MP_FILTER_CONF)

        // Comments are requested only when the configuration offers a COMMENT action. Otherwise
        // nothing here asks for them, and showData leaves out the discussion part.
        basicConf?.actionsAvailable?.find { it.actionType == MPActionType.COMMENT }?.let {
            refreshComments()
        }
    }

    /**
     * Takes the id from the arguments bundle rather than from the item field. postValue lets this
     * be called from any thread, and a null id is posted as it is.
     */
    fun refreshComments() {
        val item = arguments?.getParcelable<MPItem>(MP_ITEM)
        mpItemViewModel.itemId.postValue(item?.id)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The section colours are set before super.onActivityCreated, so code run from the base
        // call already sees them. The darker variant is set only when computeStatusBarColorDetail
        // is true, with 12 passed to ColorsUtils.darken.
        appContext.getETColor(R.color.defaultSectionColor).let {
            sectionColor = it
            if (c.computeStatusBarColorDetail) {
                sectionColorDark = ColorsUtils.darken(it, 12)
            }
        }
        super.onActivityCreated(savedInstanceState)

        // Observing with viewLifecycleOwner removes the observer together with the view. Every new
        // comments value rebuilds the whole widget list, not only the discussion part. If comments
        // itself is null, no observer is registered.
        mpItemViewModel.comments?.observe(viewLifecycleOwner, Observer {
            showData()
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tints the spinner with sectionColor, then starts the loading state. Only the hideLoading
        // calls at the end of showData or in removeItem end it.
        val pb: ProgressBar = view.findViewById(R.id.progressBar)
        pb.indeterminateDrawable?.setColorFilter(sectionColor, PorterDuff.Mode.SRC_IN)
        w.showLoading()
    }

    /**
     * The returned listener hides the toolbar and replaces the activity's container with
     * PhotoPagerFragment, opened at selectedPhotoId. The transaction goes on the back stack, so
     * Back returns to this detail. commitAllowingStateLoss lets a click commit even after the
     * activity state was saved.
     */
    fun getOpenGalleryClickListener(
        photos: ArrayList<PhotoPagerFragment.Photo>,
        selectedPhotoId: Long
    ): View.OnClickListener {
        return View.OnClickListener {
            (activity as? MainActivity)?.hideToolbar()
            activity?.let {
                it.supportFragmentManager.beginTransaction()
                    .addToBackStack("PhotoPagerFragment")
                    .replace(
                        R.id.container,
                        PhotoPagerFragment.newInstance(photos, selectedPhotoId, true),
                        "PhotoPagerFragment"
                    )
                    .commitAllowingStateLoss()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the current item, which may be the edited one set by changed(), so onCreate
        // restores that and not the original argument.
        outState.putParcelable(MP_ITEM, item)
        super.onSaveInstanceState(outState)
    }

    /**
     * Recreates every part from item, basicConf and the latest comments value, in this order:
     * header image, title, dates, body, price, location, photo slider, contacts, rating, report,
     * discussion. It runs on every comments update and after changed().
     */
    override fun showData() {
        (activity as MainActivity).supportActionBar?.setTitle(appContext.getString(R.string.detail))

        // An item restored or edited earlier wins, and the arguments are only the fallback. If
        // both are null, nothing is rendered and the loading state stays on.
        item = item ?: arguments?.getParcelable<MPItem>(MP_ITEM)

        item?.let { item ->
            val widgets: MyDynamicWidgetListModel =
                MyDynamicWidgetListModel()
            // The first image becomes the header, while photos holds every image, the first
            // included, so the gallery can page through all of them.
            val mainImage = item.images?.firstOrNull()

            val photos = ArrayList<PhotoPagerFragment.Photo>()
            // Photos keep the order of item.images, so photos[i] matches images[i], and the slider
            // below relies on that.
            item.images?.forEach {
                photos.add(PhotoPagerFragment.Photo().apply {
                    id = it.id
                    url = it?.url
                })
            }

            // No header appears when images is null or empty. A click opens the gallery at the
            // first image's id, or at -1 when that id is null.
            mainImage?.let { file ->
                widgets.add(
                    W.detailImageWidget(
                        file.url.orEmpty(),
                        ImageView.ScaleType.CENTER_CROP
                    )
                        .apply {
                            setOnClickListener(getOpenGalleryClickListener(
                                photos,
                                file.id ?: -1
                            ))
                            setAccessibilityClickText(getString(R.string.access_show_gallery))
                        })
            }

            widgets.add(
                TextWidget()
                    .apply {
                        // A null title falls back to the generic detail string. The title is
                        // marked as an accessibility header.
                        setText(item.title ?: appContext.getString(R.string.detail))
                        textSizePx = appContext.resources.getDimension(R.dimen.text_biggest)
                        accessibilityIsHeader = true
                    }
            )

            // Adds one button per date, with the text from CityguideDateUtils. The listener gets
            // the date, the shared widget list and this fragment.
            item.dates?.forEach { date ->
                widgets.add(
                    W.basicButtonWidget()
                        .apply {
                            iconUrl = "assets://time"
                            tintColor = sectionColor
                            title = CityguideDateUtils.getFormattedDate(date)
                            textColor = EtColorRes(R.color.gray_darker)
                            setAccessibilityClickText(getString(R.string.access_save_calendar))
                            setOnClickListener(DateClickListener(date, widgets, this@MpItemDetailFragment))
                        }
                )
            }

            // Only one body source is used, in this priority: textBlocks JSON, then textHtml
            // converted by HTMLParser into a string BlockRenderer reads the same way, then plain
            // text. An item with both textBlocks and text shows only the blocks.
            if (!item.textBlocks.isNullOrBlank()) {
                widgets.addAll(BlockRenderer.getWidgetsFromJson(item.textBlocks!!))
            } else if (!item.textHtml.isNullOrBlank()) {
                widgets.addAll(
                    BlockRenderer.getWidgetsFromJson(
                        HTMLParser().parseToString(
                            item.textHtml!!
                        )
                    )
                )
            } else if (!item.text.isNullOrBlank()) {
                widgets.add(
                    TextWidgetWithChromeTab()
                        .apply {
                            text =
                                item.text ?: appContext.getString(R.string.text)
                            linkColor = sectionColor
                            textSizePx = DisplayUtils.spToPx(14f)
                            toolbarColor = sectionColor
                            linespacingMultiplier = 1.5f
                            // Links are drawn in sectionColor and handled by a TextLinkOpener
                            // built around this widget.
                            setOnLinkClick(TextLinkOpener(this))
                        }
                )
            }


            // Shown only when price is not null. The value is printed unchanged with the currency
            // suffix, so 250 becomes "250 Kč". The row has no arrow and no click listener.
            item.price?.let { price ->
                widgets.add(
                    W.basicButtonWidget()
                        .apply {
                            iconUrl = "assets://penize"
                            tintColor = etColor(R.color.primaryEtColor)
                            textColor = EtColorRes(R.color.gray_darker)
                            title = "$price Kč"
                            hideArrow = true
                        }
                )
            }

            // getBoolean returns false when the key or the arguments are missing. The row
            // therefore needs SHOW_LOCATION set to true, which is newInstance's default, plus both
            // a longitude and a latitude.
            if (arguments?.getBoolean(SHOW_LOCATION) == true) {
                item.location?.longitude?.let { longitude ->
                    item.location?.latitude?.let { latitude ->
                        var locationStr =
                            if (!item.location?.place.isNullOrBlank() && item.location?.place != item.title) {
                                item.location?.place!!.trim()
                            } else {
                                appContext.getString(R.string.show_on_map)
                            }
                        val targetStr = item.title ?: appContext.getString(R.string.target_kutils)

                        widgets.add(
                            W.basicButtonWidget()
                                .apply {
                                    iconUrl = "assets://poi"
                                    tintColor = etColor(R.color.primaryEtColor)
                                    textColor = EtColorRes(R.color.gray_darker)
                                    title = locationStr
                                    setAccessibilityClickText(getString(R.string.access_show_map))
                                    // ShowMapClickListener gets the label and the title, not the
                                    // coordinates. The coordinates only decide whether the row
                                    // exists.
                                    setOnClickListener(
                                        ShowMapClickListener(
                                            locationStr,
                                            targetStr,
                                            this@MpItemDetailFragment
                                        )
                                    )
                                }
                        )
                    }
                }

            }

            // slide
            val sliderItemList: ArrayList<SlideWidget.SliderItem> =
                arrayListOf()
            // Starts at 1 because photos[0] is already the header image. With zero or one photo
            // the loop does nothing and no slider is added. Each slide opens the gallery at its
            // own photo.
            for (i in 1 until photos.size) {
                val url = photos[i].url
                // An image after the first with a null id falls back to -1, like the main image.
                val clickListener = getOpenGalleryClickListener(photos, photos[i].id ?: -1)
                sliderItemList.add(
                    SlideWidget.SliderItem(
                        "",
                        "",
                        null,
                        url,
                        null,
                        clickListener
                    )
                )
            }

            if (sliderItemList.isNotEmpty()) {
                widgets.add(
                    W.slideWidget(sliderItemList)
                        .apply {
                            paddingTopPx = Defaults.paddingTop
                            paddingBottomPx = Defaults.paddingBottom
                            // Slides are 100dp high with 10dp corners, and the gap between them
                            // reuses the default right padding.
                            heightPx = getDp(100)
                            cornerRadiusPx = getDp(10f)
                            spaceBetwenImagesPx = Defaults.paddingRight
                        })
            }

            // Each contact gets a separator above and below. Two contacts therefore produce two
            // separators in a row between their cards.
            item.contacts?.let { contacts ->
                contacts.forEach { contact ->
                    widgets.add(
                        W.separatorWidget()
                    )
                    widgets.add(
                        MpBusinessCardWidget()
                            .apply {
                                setBusinessCard(contact)
                                paddingLeftPx = 0
                                paddingRightPx = 0
                                paddingTopPx = 0
                                paddingBottomPx = 0
                                inicialsBgColor = etColor(R.color.businessCardInitialsBackgroundColor)
                                inicialsTextColor = etColor(R.color.businessCardInitialsColor)
                                nameTextColor = etColor(R.color.listItemTitleColor)
                                tintColor = etColor(R.color.defaultSectionColor)
                            }
                    )
                    widgets.add(
                        W.separatorWidget()
                    )
                }
            }


            // The header and the rating widget are both gated on the RATING action. The rating
            // shows currentValue and voteNumber, and a missing rating draws 0 with a count of 0.
            if (basicConf?.actionsAvailable?.firstOrNull { it.actionType == MPActionType.RATING } != null) {
                widgets.add(W.detailHeaderSeparatorWidget())
                widgets.add(
                    W.detailHeaderWidget(
                        appContext.getString(R.string.rating)
                    )
                        .apply {
                            paddingBottomPx = getDp(0)
                        }
                )

                val ratingWidget = MpRatingWidget()
                    .apply {
                        rating = item.rating?.currentValue?.toFloat() ?: 0f
                        count = item.rating?.voteNumber ?: 0
                        // Clicks on the rating are passed to MpRatingClickListener together with
                        // this fragment.
                        setOnClickListener(MpRatingClickListener(this@MpItemDetailFragment))
                    }
                basicConf?.actionsAvailable?.firstOrNull { it.actionType == MPActionType.RATING }
                    ?.let {
                        widgets.add(ratingWidget)
                    }
            }

            // report bad content
            basicConf?.actionsAvailable?.firstOrNull { it.actionType == MPActionType.REPORT }
                ?.let {
                    // The full-width button is shown only with a REPORT action, and it opens
                    // showBadContentDialog.
                    widgets.add(
                        RoundedButtonWidget()
                            .apply {
                                fillColor = context?.getETColor(R.color.colorPrimary)
                                textColorRes = R.color.white
                                heightPx = getDp(50)
                                widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                                roundRadiusPx = getDp(30f)
                                text = "Nahlásit nevhodný obsah"
                                setOnClickListener {
                                    showBadContentDialog()
                                }
                            }
                    )
                }


            // The discussion part appears only once comments holds a value. Until then it is
            // absent, and the observer set in onActivityCreated redraws the list when the value
            // arrives.
            mpItemViewModel.comments?.value?.let { response ->
                widgets.add(W.detailHeaderSeparatorWidget())
                widgets.add(
                    W.detailHeaderWidget(
                        "Diskuze"
                    )
                )

                widgets.add(
                    RoundedButtonWidget()
                        .apply {
                            fillColor = context?.getETColor(R.color.colorPrimary)
                            textColorRes = R.color.white
                            heightPx = getDp(50)
                            paddingTopPx = getDp(4)
                            widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                            roundRadiusPx = getDp(30f)
                            paddingBottomPx = getDp(8)
                            text = "Přidat komentář"
                            // The add-comment listener gets the shared widget list and this
                            // fragment.
                            setOnClickListener(CommentButtonClickListener(widgets, this@MpItemDetailFragment))
                        }
                )

                // Each thread is laid out as its main comment, then its reactions on a different
                // background indented 64dp, then a reply button also indented 64dp, then a
                // separator. A thread with no main comment still shows its reactions and its reply
                // button.
                response.commentThreads?.forEach {
                    it.main?.let { comment ->
                        widgets.add(
                            CommentWidget(comment.id ?: -1)
                                .apply {
                                    // A long press is passed to ReportCommentLongClickListener
                                    // with the comment, and a null id becomes -1 in the widget.
                                    setLongClickListener(
                                        ReportCommentLongClickListener(comment, widgets, this@MpItemDetailFragment)
                                    )
                                    paddingTopPx = getDp(4)
                                    paddingBottomPx = getDp(2)
                                    backgroundColor = appContext.getETColor(R.color.commentMainBackground)
                                    setComment(comment)
                                }
                        )
                    }

                    it.commentReactions?.forEach { reaction ->
                        widgets.add(
                            CommentWidget(reaction.id ?: -1)
                                .apply {
                                    setLongClickListener(
                                        ReportCommentLongClickListener(reaction, widgets, this@MpItemDetailFragment)
                                    )
                                    paddingTopPx = getDp(2)
                                    paddingBottomPx = getDp(2)
                                    backgroundColor = appContext.getETColor(R.color.commentSubBackground)
                                    setComment(reaction)
                                    paddingLeftPx = getDp(64)
                                }
                        )
                    }

                    widgets.add(
                        RoundedButtonWidget()
                            .apply {
                                fillColor = context?.getETColor(R.color.white)
                                strokeWidthPx = getDp(2)
                                textColorRes = R.color.colorPrimary
                                heightPx = getDp(50)
                                paddingLeftPx = getDp(64)
                                widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                                roundRadiusPx = getDp(30f)
                                paddingTopPx = getDp(4)
                                paddingBottomPx = getDp(4)
                                text = "Reagovat"
                                // This listener gets the whole thread, not a single comment,
                                // together with the widget list and the fragment.
                                setOnClickListener(ThreadReplyClickListener(it, widgets, this@MpItemDetailFragment))
                            }
                    )


                    widgets.add(
                        W.detailHeaderSeparatorWidget()
                    )
                }
            }


            // Replaces the adapter's whole list in one call, dropping every widget from the
            // previous run. Then the loading state started in onViewCreated ends.
            w.adapter?.updateData(widgets)
            w.hideLoading()
        }
    }

    /**
     * The dialog_edittext layout is inflated with attachToRoot false, so the dialog holds the
     * view. Its EditText and this fragment are passed to ReportDialogClickListener for the send
     * button.
     */
    fun showBadContentDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Nahlásit nevhodný obsah")
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.dialog_edittext, view as ViewGroup?, false)
        val input = dialogView.findViewById<View>(R.id.input) as EditText
        builder.setView(dialogView)
        builder
            .setPositiveButton("Odeslat", ReportDialogClickListener(this, input))
            .setNegativeButton(R.string.cancel, CancelClickListener)

        builder.show()
    }

    /**
     * Builds the same layout and dialog form as showBadContentDialog. commentId, possibly null, is
     * passed to ReportCommentClickListener.
     */
    fun showReportCommentDialog(commentId: Long?) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Nahlásit komentář")
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.dialog_edittext, view as ViewGroup?, false)
        val input = dialogView.findViewById<View>(R.id.input) as EditText
        builder.setView(dialogView)
        builder
            .setPositiveButton("Nahlásit", ReportCommentClickListener(this, input, commentId))
            .setNegativeButton(R.string.cancel, ReportCancelClickListener)

        builder.show()
    }

    /**
     * Both ids are passed to CommentDialogClickListener unchanged, nulls included, together with
     * the input field.
     */
    fun showCommentDialog(itemId: Long?, commentId: Long?) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Nový komentář")
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.dialog_edittext, view as ViewGroup?, false)
        val input = dialogView.findViewById<View>(R.id.input) as EditText
        builder.setView(dialogView)
        builder
            .setPositiveButton("Odeslat", CommentDialogClickListener(this, input, commentId, itemId))
            .setNegativeButton(R.string.cancel, CommentCancelClickListener)

        builder.show()
    }

    /**
     * The item currently shown. It is set from saved state in onCreate, from the arguments in
     * showData, or from changed(), and removeItem and showEdit read it.
     */
    var item: MPItem? = null

    /**
     * Kept so addFab can reuse the buttons while they are still attached, and so showEdit and
     * changed() can hide and show them.
     */
    var fabModifie: FloatingActionButton? = null
    var fabDelete: FloatingActionButton? = null

    /**
     * Floating buttons are added here in place of menu entries, based on the BasicConf read
     * straight from arguments. Delete takes slot 0, and edit takes slot 1 when a delete button
     * exists, else slot 0. With both actions, edit sits 70dp above delete.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        (arguments?.getParcelable<BasicConf?>(MP_BASIC_CONF))?.let {
            if (it.actionsAvailable?.find { it.actionType == MPActionType.REMOVE } != null) {
                fabDelete = addFab(requireContext(), fabDelete, 0, { clicRemove() }, R.drawable.ic_delete)
            }
            if (it.actionsAvailable?.find { it.actionType == MPActionType.MODIFIE } != null) {
                fabModifie = addFab(requireContext(), fabModifie, if (fabDelete != null) 1 else 0, { clickEdit() }, R.drawable.ic_edit_black)
            }
        }
    }

    fun clickEdit() {
        // first throws when no MODIFIE action is present, and the edit button is created only when
        // one exists. LOGIN_REQUIRED runs showEdit through FirebaseAuthUtils.showLoginOrDoFunc.
        // Any other type, null included, opens the editor at once. Nothing happens while context
        // is null.
        val authType = basicConf?.actionsAvailable?.first { it.actionType == MPActionType.MODIFIE }?.authorizationType
        if (authType == MPAuthorizationType.LOGIN_REQUIRED) {
            context?.let {
                FirebaseAuthUtils.showLoginOrDoFunc(it, this::showEdit, getNavigator())
            }
        } else {
            showEdit()
        }
    }

    fun showEdit() {
        // Both buttons are hidden while the editor is open, and changed() shows them again.
        fabDelete?.hide()
        fabModifie?.hide()

        item?.let {
            // The editor is added rather than replaced, on the child back stack, so this detail
            // stays underneath and popBackStack in changed() removes the editor.
            childFragmentManager.beginTransaction()
                .add(R.id.containerCoordinatorLayout, MpItemCreateFragment.newInstance(it, filterConf, basicConf,
                    "Úprava ${item?.parent?.slug}"))
                .addToBackStack(null)
                .commit()
        }
    }

    fun clicRemove() {
        // Follows the same login rule as clickEdit, with removeDialog as the action. first needs a
        // REMOVE action, which the delete button's presence ensures.
        val authType = basicConf?.actionsAvailable?.first { it.actionType == MPActionType.REMOVE }?.authorizationType
        if (authType == MPAuthorizationType.LOGIN_REQUIRED) {
            context?.let {
                FirebaseAuthUtils.showLoginOrDoFunc(it, this::removeDialog, getNavigator())
            }
        } else {
            removeDialog()
        }
    }

    fun removeDialog() {
        // Confirming starts removeItem first and then closes the dialog.
        requireContext().showOkCancelDialog("Smazat položku",
            "Opravdu si přejete smazat tuto položku?",
            { dialog, _ ->
                removeItem()
                dialog.dismiss()
            }, null, "Smazat")
    }

    fun removeItem() {
        // Does nothing when item or its id is null. LOADING shows the loading state, and any other
        // status hides it. Only SUCCESS with a null errorCode counts as deleted, showing a toast
        // and going back. SUCCESS that carries an errorCode shows the error toast instead.
        item?.id?.let {
            MPItemsRepository.deleteItem(it)
                .observe(this) { it ->
                    if (it.status == Status.LOADING) {
                        w.showLoading()
                    } else {
                        w.hideLoading()
                        if (it.status == Status.SUCCESS && it.data?.errorCode == null) {
                            Toast.makeText(
                                appContext,
                                "Položka byla smazána",
                                Toast.LENGTH_SHORT
                            )
                                .show();
                            activity?.onBackPressed()
                        } else {
                            Toast.makeText(
                                appContext,
                                "Došlo k chybě. Prosím opakujte akci později.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
        }
    }

    companion object {
        /**
         * MP_ITEM serves as both the argument key and the saved-state key, and onCreate relies on
         * that to read the saved item.
         */
        const val MP_ITEM = "MP_ITEM"
        const val MP_BASIC_CONF = "MP_BASIC_CONF"
        const val MP_FILTER_CONF = "MP_FILTER_CONF"
        const val SHOW_LOCATION = "SHOW_LOCATION"

        /**
         * basicConfig and filterConf may be null, which leaves out every action part. showLocation
         * defaults to true.
         */
        fun newInstance(
            item: MPItem,
            basicConfig: BasicConf?,
            filterConf: FilterConf?,
            showLocation: Boolean = true
        ): MpItemDetailFragment {
            return MpItemDetailFragment()
                .apply {
                    arguments = Bundle().apply {
                        putParcelable(MP_ITEM, item)
                        putParcelable(MP_BASIC_CONF, basicConfig)
                        putParcelable(MP_FILTER_CONF, filterConf)
                        putBoolean(SHOW_LOCATION, showLocation)
                    }
                }
        }
    }


    fun addFab(
        context: Context,
        fabSource: FloatingActionButton?,
        position: Int = 0,
        clickFunc: () -> Unit,
        srcIcon: Int?
    ): FloatingActionButton? {
        // Looks up the activity's coordinator layout on every call.
        val layout = requireActivity().findViewById<CoordinatorLayout>(cz.jalmevel.et_kutils.R.id.containerCoordinatorLayout)
        // A button still attached to that layout is reused, so repeated onCreateOptionsMenu calls
        // do not stack duplicates. A detached or null source leads to a newly inflated one.
        var fab = if (fabSource?.parent == layout) {
            fabSource
        } else {
            null
        }

        if (fab == null) {
            fab =
                LayoutInflater.from(context).inflate(R.layout.layout_fab_add, null) as? FloatingActionButton
            layout?.addView(fab)
            val params = fab?.layoutParams as? CoordinatorLayout.LayoutParams
            params?.gravity = Gravity.BOTTOM or Gravity.RIGHT
            // position picks the stack slot. The bottom margin is 16dp + 70dp × position, so slot
            // 0 gives 16dp and slot 1 gives 86dp.
            params?.bottomMargin = getDp(16) + getDp(70) * position
            params?.rightMargin = DisplayUtils.dpToPx(16f).toInt()
            params?.leftMargin = DisplayUtils.dpToPx(16f).toInt()
            params?.width = CoordinatorLayout.LayoutParams.WRAP_CONTENT
            params?.height = CoordinatorLayout.LayoutParams.WRAP_CONTENT
            srcIcon?.let {
                fab?.setImageResource(it)
            }

            fab?.layoutParams = params

            // The listener gets clickFunc and the new button wrapped in a Ref.ObjectRef.
            fab?.setOnClickListener(AddFabClickListener(clickFunc, kotlin.jvm.internal.Ref.ObjectRef<FloatingActionButton>().apply { element = fab }))
        }
        return fab
    }

    /**
     * A null item keeps the current one but still closes the editor. The child back stack is
     * popped, which removes the editor added by showEdit. Both buttons are shown again and
     * showData rebuilds everything from the current item.
     */
    override fun changed(item: MPItem?) {
        if (item != null) {
            this.item = item
        }
        childFragmentManager.popBackStack()
        fabDelete?.show()
        fabModifie?.show()
        showData()
    }

}
