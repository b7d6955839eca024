/*
 * Provides the base for list items that build and style their own RecyclerView rows. Each widget
 * carries a layout id, padding, background, click and accessibility settings, plus an id pair used
 * to compare it with another widget. getViewHolder or getViewHolderForView inflates viewLayoutId
 * and wraps it through createViewHolder. bindView then applies the shared styling in bindDefault
 * before the subclass's bind, so subclass settings win.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import androidx.annotation.CallSuper
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityViewCommand
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.Defaults

/**
 * numericId defaults to -1L, so widgets built without one share that id and are told apart only by
 * idString.
 */
abstract class MyDynamicWidget<T : MyDynamicWidget.DynamicViewHolder>(private val numericId: Long = -1L, val idString: String) {

    /**
     * Color resource id; when null, bindDefault falls back to Defaults.backgroundColor.
     */
    var bgColorRes: Int? = null
    /**
     * Each padding side left null falls back to a Defaults value when the row is bound.
     */
    open var paddingLeftPx: Int? = null
    open var paddingRightPx: Int? = null
    open var paddingBottomPx: Int? = null
    open var paddingTopPx: Int? = null
    open var onClickListener: View.OnClickListener? = null

    /**
     * 0 equals View.IMPORTANT_FOR_ACCESSIBILITY_AUTO, which bindDefault applies to the row.
     */
    open val importantForAccessibility: Int = 0
    /**
     * -1 is no valid resource, so any widget that inflates must override this with a real layout
     * id.
     */
    open val viewLayoutId: Int = -1
    val isRecycleView: Boolean = true
    val viewHolderClass: Class<DynamicViewHolder> = DynamicViewHolder::class.java

    /**
     * Set only by inflate; reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var view: View

    val id: Long get() = numericId
    val className: String get() = this::class.java.name.toString()
    open var weight: Int? = null
    open var isRecyclable: Boolean = true

    /**
     * jsi lepší registruj v konstruktoru na unikátní text
     */
    open val hash: String? = null

    /**
     * navazuje to na search
     */
    open var searchText: String = ""

    /**
     * Computed once on first read, so later overrides of importantForAccessibility no longer
     * change it; with the default 0 it is true.
     */
    open val accessibilityListCountable by lazy { importantForAccessibility != View.IMPORTANT_FOR_ACCESSIBILITY_NO }
    open var accessibilityContentDescription: String? = null
    open var accessibilityClickText: String? = null
    open var accessibilityIsHeader: Boolean = false
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("paddingLeftPx") fun setPaddingLeftPx(value: Int?) { paddingLeftPx = value }
    @JvmName("paddingRightPx") fun setPaddingRightPx(value: Int?) { paddingRightPx = value }
    @JvmName("paddingTopPx") fun setPaddingTopPx(value: Int?) { paddingTopPx = value }
    @JvmName("paddingBottomPx") fun setPaddingBottomPx(value: Int?) { paddingBottomPx = value }
    @JvmName("onClickListener") fun setOnClickListener(value: View.OnClickListener?) { onClickListener = value }
    @JvmName("bgColorRes") fun setBgColorRes(value: Int?) { bgColorRes = value }
    @JvmName("accessibilityContentDescription") fun setAccessibilityContentDescription(value: String?) { accessibilityContentDescription = value }
    @JvmName("accessibilityClickText") fun setAccessibilityClickText(value: String?) { accessibilityClickText = value }
    @JvmName("accessibilityIsHeader") fun setAccessibilityIsHeader(value: Boolean) { accessibilityIsHeader = value }

    val groups = arrayListOf<String>()

    open fun inflate(inflater: LayoutInflater): View {
        val resource = viewLayoutId
        view = inflater.inflate(resource, null)
        return view
    }

    /**
     * Two widgets match only when both numericId and idString are equal, e.g. two widgets with id
     * -1 and idString "a" count as the same content.
     */
    open fun <W : MyDynamicWidget<T>> areContentsTheSame(toCompare: W): Boolean {
        return this.id == toCompare.id && this.idString == toCompare.idString
    }

    open fun onRemove() = Unit

    @CallSuper
    open fun bindDefault(holder: T) {

        holder.itemView.setImportantForAccessibility(importantForAccessibility)
        val context = holder.itemView.context
        // Only the defaultColor of the resolved state list is applied, so state-dependent colors
        // show their default state.
        val contextColor = bgColorRes ?: Defaults.backgroundColor

        val colorStateList = AppCompatResources.getColorStateList(context, contextColor)
        holder.itemView.setBackgroundColor(colorStateList.defaultColor)

        holder.itemView.setPadding(
            paddingLeftPx ?: Defaults.paddingLeft,
            paddingTopPx ?: Defaults.paddingTop,
            paddingRightPx ?: Defaults.paddingTop,
            paddingBottomPx ?: Defaults.paddingBottom
        )
        holder.itemView.setOnClickListener(onClickListener)
        // View.foreground exists only from API 23, hence the check. The ripple is set only for
        // clickable rows and cleared otherwise, because holders are reused between widgets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (onClickListener != null) {
                val typedValue = TypedValue()
                holder.itemView.context.theme.resolveAttribute(
                    android.R.attr.selectableItemBackground, typedValue, true
                )
                holder.itemView.foreground = ContextCompat.getDrawable(
                    holder.itemView.context, typedValue.resourceId
                )
            } else {
                holder.itemView.foreground = null
            }
        }
        // Assigning null when no description is set clears one left by a previously bound widget.
        holder.itemView.contentDescription = accessibilityContentDescription

    }

    /**
     * Defaults run first, so anything the subclass sets in bind overrides them.
     */
    open fun bindView(holder: T) {
        this.bindDefault(holder)
        this.bind(holder)
    }

    abstract fun bind(holder: T)

    @CallSuper
    open fun bindItemTouchHelper(holder: T, touchHelper: ItemTouchHelper? = null) {
    }

    /**
     * For each given view, makes it clickable with a labelled accessibility click action when a
     * listener exists, or removes both. Long click is always disabled.
     */
    fun handleClickAccessibility(vararg views: View) {
        views.forEach { v ->
            when {
                onClickListener != null -> {
                    v.isClickable = true
                    ViewCompat.replaceAccessibilityAction(
                        v, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                        accessibilityClickText, AccessibilityViewCommand { view, _ ->
                            onClickListener?.onClick(view)
                            true
                        }
                    )
                }

                else                    -> {
                    v.isClickable = false
                    ViewCompat.removeAccessibilityAction(v, AccessibilityNodeInfo.ACTION_CLICK)
                }
            }
            v.isLongClickable = false
            ViewCompat.removeAccessibilityAction(v, AccessibilityNodeInfo.ACTION_LONG_CLICK)
        }
    }

    @CallSuper
    open fun onViewRecycled(holder: T) {}

    /**
     *  Nafoukne layout rovnou do parent
     */
    open fun getViewHolderForView(parent: ViewGroup?): DynamicViewHolder {
        // With attachToRoot true, inflate returns the parent itself when one is given, so the
        // holder wraps the parent.
        val view = LayoutInflater.from(parent?.context).inflate(viewLayoutId, parent)
        return createViewHolder(view)
    }

    open fun getViewHolder(parent: ViewGroup?): DynamicViewHolder {
        // attachToRoot false takes layout params from the parent but leaves attaching to the
        // RecyclerView.
        val view = LayoutInflater.from(parent?.context).inflate(viewLayoutId, parent, false)
        return createViewHolder(view)
    }

    /**
     * Subclasses override this to return their own holder subtype.
     */
    open fun createViewHolder(itemView: View): DynamicViewHolder {
        return DynamicViewHolder(itemView)
    }

    /** VIEW HOLDER **/
    open class DynamicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * A flag stored per holder; nothing in this class reads it.
         */
        var isDragAndDrop = false
        @JvmName("isDragAndDrop") fun setDragAndDrop(value: Boolean) { isDragAndDrop = value }
    }
}
