package cz.jalmevel.cityguide.config

import android.graphics.Color
import androidx.core.content.ContextCompat
import cz.jalmevel.et_kutils.appContext

/**
 * Class represents a color value of the config.
 * Values come from xml resources and firebaseRemoteConfig values.
 */
data class EtColor(val color: Int) {

    companion object {

        /**
         * Build the color from string value which represent hex value.
         *
         * @param rgb string value represent hex value like "#000000"
         * @param default returned value when something goes wrong
         * @return the color
         */
        fun fromRgb(rgb: String, default: EtColor = EtColor(Color.CYAN)): EtColor {
            // Color.parseColor throws on malformed input; that exception is caught and the default
            // returned.
            return try {
                // A missing "#" is added, so "ff0000" parses the same as "#ff0000".
                EtColor(Color.parseColor(
                    if(!rgb.startsWith('#')){
                        "#"+rgb
                    }else rgb
                ))
            }catch (ex: Exception){
                default
            }
        }

        /**
         * Build the color from xml resource
         * @param default returned value when something goes wrong
         * @return the color
         */
        fun fromRes(resName: Int, default: EtColor = EtColor(Color.MAGENTA)): EtColor {
            try {
                // Reads through the shared appContext, so it must be set before this is called; an
                // unknown resource id falls back to the default.
                return EtColor(ContextCompat.getColor(appContext, resName))
            }catch (ex: Exception){

            }
            return default
        }
    }
}
