/*
 * Turns a float progress value into the text shown for it.
 */
package custom_widgets;

public interface ProgressTextFormatter {

    CharSequence provideFormattedText(float currentProgress);

}
