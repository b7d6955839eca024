/*
 * Strips Czech titles and registration numbers from names by plain text substitution. All title
 * lists are joined once into the public all list, and ignoreTituls walks that list in order.
 * ignoreEvidencniCislo works separately with a regex, so callers that need both apply them one
 * after the other.
 */
package cz.jalmevel.cityguide.utils

/**
 * Utilities for stripping academic, military and police titles and registration numbers from names.
 */
class TitulUtils {
    companion object {
        /**
         * Longer forms such as Ing. arch. come before Ing., so they are removed whole and do not
         * leave arch. behind.
         */
        private val akademicke = listOf("Bc.", "BcA.", "Ing. arch.", "ing. arch.",
                "Ing.", "ing.", "MUDr.", "MDDr.", "MSDr.", "MVDr.", "MgA.", "Mgr.", "JUDr.",
                "RNDr.", "PharmDr.", "ThDr.", "ThLic.", "PhDr.", "PaedDr.", "RSDr.", "RCDr.",
                "RTDr.", "Dr.", "ak. arch.", "akad. arch.", "ak. mal.", "akad. mal.", "ak. soch.",
                "akad. soch.")
        private val akademicko_vedecke = listOf("Ph.D.", "Th.D.", "CSc.", "DrSc.", "Dr.", "DSc.")
        private val vedecko_pedagogicke = listOf("doc.", "prof.")
        private val dis = listOf("DiS.", "Dis.")
        private val zahranicni = listOf("BBA", "MBA", "BPA", "MPA", "B.Th.", "M.Th.", "B.A.",
                "M.A.", "BSc.", "MSc.", "BLaw", "LL.B.", "MLaw", "LL.M.", "MMed.", "M.D.",
                "Dipl.-Ing.", "EngD.")
        private val vojenske = listOf("voj.", "sv.", "svob.", "des.", "čet.", "rtn.", "rtm.",
                "nrtm.", "prap.", "nprap.", "št. prap.", "šprap.", "por.", "npor.", "kpt.",
                "mjr.", "pplk.", "plk.", "brig. gen.", "genmjr.", "genpor.", "arm. gen.",
                "pprap.", "ppor.", "genplk.")
        private val policejni = listOf("rtn.", "nstržm.", "pprap.", "prap.", "nprap.", "ppor.",
                "por.", "npor.", "kpt.", "mjr.", "pplk.", "plk.", "brig. gen.", "genmjr.",
                "genpor. ")

        val all = akademicke + akademicko_vedecke + vedecko_pedagogicke + dis + zahranicni + vojenske + policejni

        fun ignoreTituls(s: String): String {
            // The trim runs before the removals, so spaces around a removed title remain, and Ing.
            // Name ends up as a leading space followed by Name.
            var ret = s.trim()
            all.forEach {
                ret = ret.replace(it, "")
            }

            return ret
        }

        fun ignoreEvidencniCislo(s: String): String {
            // Matches ev and č, each with an optional dot, followed by a space and any run of
            // digits, so Park ev. č. 12 becomes Park with a trailing space.
            val r = Regex("ev\\.? č\\.? [0-9]*")
            return r.replace(s, "")
        }
    }
}
