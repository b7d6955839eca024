// A working replacement for TikXml's converter-htmlescape HtmlEscapeStringConverter: a
// TypeConverter<String> that unescapes HTML character references when reading XML and escapes the
// markup characters when writing. Written here because tikxml converter-htmlescape is not served on
// Maven Central here.
package com.tickaroo.tikxml.converter.htmlescape;

import com.tickaroo.tikxml.TypeConverter;

import java.util.HashMap;
import java.util.Map;

/**
 * read() turns named (HTML 4 set and &amp;apos;) and numeric (&amp;#233; &amp;#xE9;) references
 * into characters; unknown references stay as written. write() escapes &amp; &lt; &gt; " and '.
 */
public class HtmlEscapeStringConverter implements TypeConverter<String> {

    private static final Map<String, Integer> ENTITIES = new HashMap<>();

    /** Latin-1 names, in code point order from 160 (nbsp) to 255 (yuml). */
    private static final String LATIN1 = "nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr "
            + "deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest "
            + "Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml "
            + "ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig "
            + "agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml "
            + "eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml";

    /** Capital Greek letters from 913 (Alpha); 930 has no letter. */
    private static final String GREEK_UPPER = "Alpha Beta Gamma Delta Epsilon Zeta Eta Theta Iota Kappa Lambda Mu Nu Xi "
            + "Omicron Pi Rho - Sigma Tau Upsilon Phi Chi Psi Omega";

    /** Small Greek letters from 945 (alpha). */
    private static final String GREEK_LOWER = "alpha beta gamma delta epsilon zeta eta theta iota kappa lambda mu nu xi "
            + "omicron pi rho sigmaf sigma tau upsilon phi chi psi omega";

    /** The remaining names with their code points. */
    private static final String OTHERS = "quot 34 amp 38 apos 39 lt 60 gt 62 OElig 338 oelig 339 Scaron 352 scaron 353 "
            + "Yuml 376 fnof 402 circ 710 tilde 732 thetasym 977 upsih 978 piv 982 ensp 8194 emsp 8195 thinsp 8201 "
            + "zwnj 8204 zwj 8205 lrm 8206 rlm 8207 ndash 8211 mdash 8212 lsquo 8216 rsquo 8217 sbquo 8218 "
            + "ldquo 8220 rdquo 8221 bdquo 8222 dagger 8224 Dagger 8225 bull 8226 hellip 8230 permil 8240 "
            + "prime 8242 Prime 8243 lsaquo 8249 rsaquo 8250 oline 8254 frasl 8260 euro 8364 image 8465 "
            + "weierp 8472 real 8476 trade 8482 alefsym 8501 larr 8592 uarr 8593 rarr 8594 darr 8595 harr 8596 "
            + "crarr 8629 lArr 8656 uArr 8657 rArr 8658 dArr 8659 hArr 8660 forall 8704 part 8706 exist 8707 "
            + "empty 8709 nabla 8711 isin 8712 notin 8713 ni 8715 prod 8719 sum 8721 minus 8722 lowast 8727 "
            + "radic 8730 prop 8733 infin 8734 ang 8736 and 8743 or 8744 cap 8745 cup 8746 int 8747 there4 8756 "
            + "sim 8764 cong 8773 asymp 8776 ne 8800 equiv 8801 le 8804 ge 8805 sub 8834 sup 8835 nsub 8836 "
            + "sube 8838 supe 8839 oplus 8853 otimes 8855 perp 8869 sdot 8901 lceil 8968 rceil 8969 "
            + "lfloor 8970 rfloor 8971 lang 9001 rang 9002 loz 9674 spades 9824 clubs 9827 hearts 9829 diams 9830";

    static {
        putSequence(LATIN1, 160);
        putSequence(GREEK_UPPER, 913);
        putSequence(GREEK_LOWER, 945);
        String[] pairs = OTHERS.split(" ");
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            ENTITIES.put(pairs[i], Integer.parseInt(pairs[i + 1]));
        }
    }

    private static void putSequence(String names, int first) {
        String[] list = names.split(" ");
        for (int i = 0; i < list.length; i++) {
            if (!list[i].equals("-")) ENTITIES.put(list[i], first + i);
        }
    }

    @Override
    public String read(String value) {
        if (value == null || value.indexOf('&') < 0) return value;
        StringBuilder out = new StringBuilder(value.length());
        int i = 0;
        int length = value.length();
        while (i < length) {
            char ch = value.charAt(i);
            if (ch != '&') {
                out.append(ch);
                i++;
                continue;
            }
            int consumed = appendReference(value, i, out);
            if (consumed == 0) {
                out.append('&');
                i++;
            } else {
                i += consumed;
            }
        }
        return out.toString();
    }

    /**
     * Appends the character of the reference at [start] and returns its length, or 0 when no
     * reference starts there.
     */
    private static int appendReference(String s, int start, StringBuilder out) {
        int length = s.length();
        int i = start + 1;
        if (i < length && s.charAt(i) == '#') {
            i++;
            boolean hex = i < length && (s.charAt(i) == 'x' || s.charAt(i) == 'X');
            if (hex) i++;
            int digitsStart = i;
            while (i < length && Character.digit(s.charAt(i), hex ? 16 : 10) >= 0 && i - digitsStart < 8) i++;
            if (i == digitsStart) return 0;
            int codePoint = Integer.parseInt(s.substring(digitsStart, i), hex ? 16 : 10);
            if (i < length && s.charAt(i) == ';') i++;
            if (codePoint == 0 || codePoint > 0x10FFFF || (codePoint >= 0xD800 && codePoint <= 0xDFFF)) {
                codePoint = 0xFFFD;
            }
            out.appendCodePoint(codePoint);
            return i - start;
        }
        int nameStart = i;
        while (i < length && Character.isLetterOrDigit(s.charAt(i)) && i - nameStart < 10) i++;
        if (i == nameStart || i >= length || s.charAt(i) != ';') return 0;
        Integer codePoint = ENTITIES.get(s.substring(nameStart, i));
        if (codePoint == null) return 0;
        out.appendCodePoint(codePoint);
        return i + 1 - start;
    }

    @Override
    public String write(String value) {
        if (value == null) return null;
        StringBuilder out = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }
}
