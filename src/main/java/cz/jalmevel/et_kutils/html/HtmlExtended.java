package cz.jalmevel.et_kutils.html;

import android.text.Html;

public class HtmlExtended {
    private String html;

    Html.TagHandler tagHandler;

    public HtmlExtended(final String html) {

        // if image fails to load the alternative text is shown - skip images completely
        this.html = html.replaceAll("<img[^>]*>(</img>)?", "");
        // remove paragraph to prevent large vertical gaps (replaced by <br>)
        this.html = this.html.replaceAll("<p.*?>", "");
        // Closing paragraphs become line breaks so paragraphs still separate without the large
        // gaps.
        this.html = this.html.replaceAll("</p>", "<br/>");

        this.tagHandler = new ListTagHandler();
    }

    public CharSequence getSpanned()  {
        // Trailing breaks left by the paragraph replacement are trimmed off.
        return trim(Html.fromHtml(html, null, tagHandler));
    }

    public static CharSequence fromHtml(final String html) {
        return new HtmlExtended(html).getSpanned();
    }

    public static CharSequence trim(CharSequence s) {
        int start = 0;
        int end = s.length();
        while (start < end && Character.isWhitespace(s.charAt(start)))
            start++;
        while (end > start && Character.isWhitespace(s.charAt(end - 1)))
            end--;
        return s.subSequence(start, end);
    }
}
