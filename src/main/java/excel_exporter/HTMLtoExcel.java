package excel_exporter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Turns the HTML the report procedures send in their cells ("&lt;b&gt;Late&lt;/b&gt; by 5 mins",
 * "&lt;font color='#FF0000'&gt;Absent&lt;/font&gt;", line breaks...) into an Excel cell value: the
 * plain text, with the bold, italic, underlined, struck-out, coloured, sized, super/subscript and
 * monospace runs kept as fonts of a rich text string. Text without markup is kept as it is.
 * Fonts are shared per workbook, one for each distinct style, as Excel limits the number of fonts.
 */
public class HTMLtoExcel {

    private static final Pattern MARKUP = Pattern.compile("<[a-zA-Z/!][^>]*>|&[a-zA-Z]+;|&#[0-9]+;|&#x[0-9a-fA-F]+;");
    private static final short DEFAULT_FONT_POINTS = 11;

    private static final Map<Workbook, Map<String, Font>> fontCache = new WeakHashMap<>();

    public static RichTextString fromHtmlToCellValue(String html, Workbook wb) {
        if (html == null) {
            return wb.getCreationHelper().createRichTextString("");
        }
        if (!MARKUP.matcher(html).find()) {
            return wb.getCreationHelper().createRichTextString(html);
        }

        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(html);
        }
        String text = spanned.toString();
        // Html ends paragraphs and divs with line breaks that an Excel cell doesn't need
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        RichTextString richText = wb.getCreationHelper().createRichTextString(text.substring(0, end));
        if (end == 0) {
            return richText;
        }

        Object[] spans = spanned.getSpans(0, end, Object.class);
        TreeSet<Integer> boundaries = new TreeSet<>();
        boundaries.add(0);
        boundaries.add(end);
        for (Object span : spans) {
            boundaries.add(Math.min(end, spanned.getSpanStart(span)));
            boundaries.add(Math.min(end, spanned.getSpanEnd(span)));
        }

        Integer start = null;
        for (Integer boundary : boundaries) {
            if (start != null && boundary > start) {
                RunStyle style = styleOf(spanned, spans, start, boundary);
                if (!style.isPlain()) {
                    richText.applyFont(start, boundary, getFont(wb, style));
                }
            }
            start = boundary;
        }
        return richText;
    }

    /** The style of the characters from start to end: the spans covering all of them. */
    private static RunStyle styleOf(Spanned spanned, Object[] spans, int start, int end) {
        RunStyle style = new RunStyle();
        for (Object span : spans) {
            if (spanned.getSpanStart(span) > start || spanned.getSpanEnd(span) < end) {
                continue;
            }
            if (span instanceof StyleSpan) {
                int typeface = ((StyleSpan) span).getStyle();
                if (typeface == Typeface.BOLD || typeface == Typeface.BOLD_ITALIC) style.bold = true;
                if (typeface == Typeface.ITALIC || typeface == Typeface.BOLD_ITALIC) style.italic = true;
            } else if (span instanceof URLSpan) {
                style.underline = true;
                if (style.color == null) style.color = Color.BLUE;
            } else if (span instanceof UnderlineSpan) {
                style.underline = true;
            } else if (span instanceof StrikethroughSpan) {
                style.strikeout = true;
            } else if (span instanceof ForegroundColorSpan) {
                style.color = ((ForegroundColorSpan) span).getForegroundColor();
            } else if (span instanceof RelativeSizeSpan) {
                style.sizeFactor *= ((RelativeSizeSpan) span).getSizeChange();
            } else if (span instanceof AbsoluteSizeSpan) {
                AbsoluteSizeSpan size = (AbsoluteSizeSpan) span;
                if (!size.getDip()) style.absolutePoints = size.getSize();
            } else if (span instanceof SuperscriptSpan) {
                style.typeOffset = Font.SS_SUPER;
            } else if (span instanceof SubscriptSpan) {
                style.typeOffset = Font.SS_SUB;
            } else if (span instanceof TypefaceSpan) {
                String family = ((TypefaceSpan) span).getFamily();
                if ("monospace".equalsIgnoreCase(family)) style.fontName = "Courier New";
            }
        }
        return style;
    }

    private static Font getFont(Workbook wb, RunStyle style) {
        synchronized (fontCache) {
            Map<String, Font> fonts = fontCache.get(wb);
            if (fonts == null) {
                fonts = new HashMap<>();
                fontCache.put(wb, fonts);
            }
            String key = style.key();
            Font font = fonts.get(key);
            if (font == null) {
                font = wb.createFont();
                font.setBold(style.bold);
                font.setItalic(style.italic);
                font.setUnderline(style.underline ? Font.U_SINGLE : Font.U_NONE);
                font.setStrikeout(style.strikeout);
                font.setTypeOffset(style.typeOffset);
                font.setFontHeightInPoints(style.points());
                if (style.fontName != null) {
                    font.setFontName(style.fontName);
                }
                if (style.color != null) {
                    setColor(wb, font, style.color);
                }
                fonts.put(key, font);
            }
            return font;
        }
    }

    private static void setColor(Workbook wb, Font font, int color) {
        byte[] rgb = new byte[]{(byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color)};
        if (font instanceof XSSFFont) {
            XSSFColor xssfColor = new XSSFColor(rgb,
                    wb instanceof XSSFWorkbook ? ((XSSFWorkbook) wb).getStylesSource().getIndexedColors() : null);
            ((XSSFFont) font).setColor(xssfColor);
        } else if (color == Color.RED) {
            font.setColor(Font.COLOR_RED);
        }
    }

    private static class RunStyle {
        boolean bold, italic, underline, strikeout;
        Integer color;
        float sizeFactor = 1f;
        int absolutePoints = -1;
        short typeOffset = Font.SS_NONE;
        String fontName;

        short points() {
            float base = absolutePoints > 0 ? absolutePoints : DEFAULT_FONT_POINTS;
            return (short) Math.max(1, Math.round(base * sizeFactor));
        }

        boolean isPlain() {
            return !bold && !italic && !underline && !strikeout && color == null
                    && points() == DEFAULT_FONT_POINTS && typeOffset == Font.SS_NONE && fontName == null;
        }

        String key() {
            return bold + "|" + italic + "|" + underline + "|" + strikeout + "|" + color + "|" + points()
                    + "|" + typeOffset + "|" + fontName;
        }
    }
}
