/*
 * Fixed set of waste container kinds, each with a matching key, string resources and bin colours.
 * getTypeByStr normalises one word of an attribute and matches its start against the keys to pick
 * a kind. Instances are made only in the companion. Equality by key lets a deserialized copy equal
 * its constant.
 */
package cz.jalmevel.cityguide.utils

import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETDrawable
import java.io.Serializable
import java.text.Normalizer
import java.util.Locale

/**
 * A kind of waste container at a collection point (the words of a MAP_CONTAINER attribute, e.g.
 * "plast papir sklo"): its name, what belongs in it (HTML) and the colour of the bin.
 */
class ContainerType private constructor(
    private val key: String,
    @StringRes private val nameRes: Int,
    @StringRes private val textRes: Int,
    @ColorInt val color: Int,
    @ColorInt val textColor: Int
) : Serializable {

    /**
     * Read from resources on every access, so the name follows the app's current locale.
     */
    val name: String get() = appContext.getString(nameRes)

    val text: String get() = appContext.getString(textRes)

    /**
     * Bin icon in the text colour, for the container's tab.
     */
    val icon: Drawable? get() = appContext.getETDrawable(R.drawable.ic_container, textColor)

    /**
     * Equality and hash use only the key. A Serializable round trip creates a new object, and this
     * keeps that object equal to the matching constant.
     */
    override fun equals(other: Any?): Boolean = other is ContainerType && other.key == key

    override fun hashCode(): Int = key.hashCode()

    companion object {
        // Dark text colour, used on the light bins: plastic, carton and other.
        private val BLACK = Color.parseColor("#212121")
        private val WHITE = Color.WHITE

        val PLASTIC = ContainerType("plast", R.string.container_plastic, R.string.container_plastic_text, Color.parseColor("#FDD835"), BLACK)
        val PAPER = ContainerType("papir", R.string.container_paper, R.string.container_paper_text, Color.parseColor("#1E88E5"), WHITE)
        val GLASS = ContainerType("sklo", R.string.container_glass, R.string.container_glass_text, Color.parseColor("#43A047"), WHITE)
        val BIO = ContainerType("bio", R.string.container_bio, R.string.container_bio_text, Color.parseColor("#6D4C41"), WHITE)
        val METAL = ContainerType("kov", R.string.container_metal, R.string.container_metal_text, Color.parseColor("#757575"), WHITE)
        val CARTON = ContainerType("karton", R.string.container_carton, R.string.container_carton_text, Color.parseColor("#FB8C00"), BLACK)
        val TEXTILE = ContainerType("textil", R.string.container_textile, R.string.container_textile_text, Color.parseColor("#8E24AA"), WHITE)
        val ELECTRO = ContainerType("elektro", R.string.container_electro, R.string.container_electro_text, Color.parseColor("#E53935"), WHITE)
        val OIL = ContainerType("olej", R.string.container_oil, R.string.container_oil_text, Color.parseColor("#37474F"), WHITE)
        // OTHER is not in KNOWN, so getTypeByStr returns it only as the fallback.
        val OTHER = ContainerType("", R.string.container_other, R.string.container_other_text, Color.parseColor("#BDBDBD"), BLACK)

        // Order matters: the first key the word starts with wins. A key that is a prefix of
        // another key would have to come after it.
        private val KNOWN = listOf(PLASTIC, PAPER, GLASS, BIO, METAL, CARTON, TEXTILE, ELECTRO, OIL)

        /**
         * The container named by one word of the attribute; case and diacritics do not matter and
         * the word may go on ("plasty", "Papír", "kovy"). Unknown words give OTHER.
         */
        fun getTypeByStr(str: String): ContainerType {
            // NFD splits each accented letter into a base letter and a combining mark, which the
            // Mn pattern then removes. Locale.ROOT keeps lowercasing free of locale rules. For
            // example, " Papír" becomes "papir".
            val word = Normalizer.normalize(str.trim(), Normalizer.Form.NFD)
                .replace(Regex("\\p{Mn}+"), "")
                .lowercase(Locale.ROOT)
            // Prefix matching lets plurals through: "kovy" starts with "kov" and gives METAL.
            // "xplast" starts with no key and gives OTHER.
            return KNOWN.firstOrNull { word.startsWith(it.key) } ?: OTHER
        }
    }
}
