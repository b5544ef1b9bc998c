/*
 * Inflates an info button whose behaviour is set by XML attributes. When infoType is 0, the button
 * is tinted red and a tap starts TutorialVideoHelperV2 with tutorialType as the intent action. Any
 * other value tints it black and shows a tooltip with helpText, anchored on the view with id
 * anchorID in the host Activity, or on the button itself when that lookup fails. The context is
 * cast to Activity on click, so the widget must live in an Activity.
 */
package custom_widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.valtavel.hr.R;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import tutorial.TutorialVideoHelperV2;

public class TutorialBtnWidget extends ConstraintLayout {
    public String tutorialType;
    public String helpText;
    public int infoType;
    /**
     * Defaults to 0 when the attribute is absent. onBtnClick falls back to the button whenever the
     * lookup returns null or throws.
     */
    public int anchorID;
    ImageButton infoBtn;
    Context context;
    /**
     * This is the only constructor, so the widget can only be created with an attribute set, as
     * XML inflation provides.
     */
    public TutorialBtnWidget(Context context,AttributeSet attrs) {
        super(context,attrs);
        this.context =context;
        initView(attrs);
    }
    private void initView(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.info_widget, this, true);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.TutorialBtnWidget,
                0, 0);
        initAttributes(a);
        // The TypedArray is recycled right after initAttributes copies its values and must not be
        // read afterwards.
        a.recycle();
        infoBtn = view.findViewById(R.id.infoBtn);
        infoBtn.setOnClickListener(v -> onBtnClick());
        // The tint is chosen once, here. Changing infoType later changes what a click does but not
        // the colour.
        if (infoType == 0) {
            infoBtn.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.Red)));
        } else {
            infoBtn.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.black)));
        }
    }

    public void onBtnClick() {
        if (infoType == 0) {
            Intent startIntent = new Intent(context, TutorialVideoHelperV2.class);
            startIntent.setAction(tutorialType);
            context.startActivity(startIntent);
            ((Activity) context).overridePendingTransition(R.anim.enter_from_bottom, R.anim.fadeout);
        } else {
            View anchorView = infoBtn;
            try {
                anchorView = ((Activity) context).findViewById(anchorID);
            } catch (Exception ex) {

            }
            if (anchorView == null) anchorView = infoBtn;
            if (helpText == null) helpText = "";
            // An absent helpText attribute is replaced with an empty string before it is passed to
            // the tooltip.
            new SimpleTooltip.Builder(context)
                    .anchorView(anchorView)
                    .text(helpText)
                    .gravity(Gravity.END)
                    .animated(true)
                    .transparentOverlay(false)
                    .build()
                    .show();
        }
    }


    /**
     * Reads by raw index into the styleable array: 0 anchor id, 1 help text, 2 info type, 3
     * tutorial type. These indexes must match the attribute order in
     * R.styleable.TutorialBtnWidget. Each read is wrapped on its own, so one failure leaves only
     * that field at its default.
     */
    private void initAttributes(TypedArray typedArray) {
        try {
            tutorialType = typedArray.getString(3);
        } catch (Exception ex) {
        }
        try {
            helpText = typedArray.getString(1);
        } catch (Exception ex) {
        }
        try {
            // A default of 0 means a widget with no infoType attribute acts as the red
            // tutorial-video button.
            infoType = typedArray.getInteger(2, 0);
        } catch (Exception ex) {
        }

        try {
            anchorID = typedArray.getResourceId(0, 0);
        } catch (Exception ex) {
        }
    }
}
