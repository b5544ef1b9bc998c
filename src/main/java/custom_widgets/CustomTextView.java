/*
 * Renders every text it is given as HTML, turning each newline into <br/> so that line breaks
 * survive, with null treated as empty text. Text that is already a SpannableStringBuilder passes
 * through unchanged.
 */
package custom_widgets;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {
    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text instanceof SpannableStringBuilder) {
            super.setText(text, type);
        } else {
            // Render plain text as HTML, keeping line breaks
            text = text == null ? "" : text;
            // "a\nb" becomes "a<br/>b"; other characters such as < and & are read as markup by
            // Html.fromHtml.
            String temp = text.toString().replaceAll("\n", "<br/>");
            super.setText(Html.fromHtml(temp), type);
        }

    }


}
