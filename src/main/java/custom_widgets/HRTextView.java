package custom_widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

/**
 * A labelled form field: label with a required asterisk and an optional help tooltip, the value
 * field (valuetxt), an optional employee photo beside it and a character counter. Attributes are
 * read from the HRTextView styleable by index, as in HRCheckboxTextView. Selector fields make
 * valuetxt non-focusable and put their own click listener on it.
 */
public class HRTextView extends ConstraintLayout {
    Context context;
    String labelname,
            edittextHint = "Enter Value";
    /**
     * AllowBlank 1 marks the field optional; any other value marks it required and shows the
     * asterisk. wordLimit -1 means no limit.
     */
    int AllowBlank,
            ImeOption = -1,
            wordLimit = -1,
            inputType = 1;
    boolean multipleLines = false, enabled = true;
    String helpText = "";
    TextView label, astrix, limit;
    public EditText valuetxt;
    ImageButton helpBtn;
    ImageView empPhoto;
    /**
     * A value kept beside the shown text (e.g. "Document:ID:name:ext" of an attached file, whose
     * name alone is shown). "-1" means none, so the shown text is the value.
     */
    public String secondaryValue = "-1";

    public HRTextView(Context context) {
        this(context, null);
    }

    public HRTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(attrs);
    }

    public HRTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("ResourceType")
        View view = inflater.inflate(R.layout.hr_textview, this,
                true);
        valuetxt = view.findViewById(R.id.value);
        // Two fields in one layout must not share the value field's id, or restoring the saved
        // state would give every field the text of the last one.
        valuetxt.setId(getId() != View.NO_ID ? getId() + valuetxt.getId() : View.generateViewId());
        label = view.findViewById(R.id.label);
        astrix = view.findViewById(R.id.astrix);
        limit = view.findViewById(R.id.limit);
        helpBtn = view.findViewById(R.id.help);
        empPhoto = view.findViewById(R.id.empPhoto);
        empPhoto.setVisibility(GONE);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.HRTextView,
                0, 0);
        try {
            initAttributes(a);
        } finally {
            a.recycle();
        }
        setAllowBlank(AllowBlank == 1);
        updateInputType(inputType);
        setLabel(labelname);
        valuetxt.setHint(edittextHint);
        valuetxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                limit.setText(s.length() + "/" + wordLimit);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        setWordLimit(wordLimit);
        // Any value other than 0 or 1 leaves the IME options at their default.
        if (ImeOption == 0) {
            valuetxt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else if (ImeOption == 1) {
            valuetxt.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        if (multipleLines) {
            valuetxt.setSingleLine(false);
        }
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A selector field (not focusable) turns focus on this view into a click on it.
                if (hasFocus && !valuetxt.isFocusable()) {
                    valuetxt.callOnClick();
                }
            }
        });
        if (helpText == null) {
            helpText = "";
        }
        if (helpText.length() == 0) {
            helpBtn.setVisibility(View.GONE);
        } else {
            helpBtn.setVisibility(View.VISIBLE);
            helpBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SimpleTooltip.Builder(context)
                            .anchorView(label)
                            .text(helpText)
                            .gravity(Gravity.END)
                            .animated(true)
                            .transparentOverlay(false)
                            .build()
                            .show();
                }
            });
        }
    }

    // Reads the HRTextView styleable attributes by their index
    private void initAttributes(TypedArray a) {
        try {
            labelname = a.getString(5);
        } catch (Exception e) {

        }
        try {
            helpText = a.getString(1);
        } catch (Exception e) {

        }
        try {
            // With no hint attribute, value is null and length() throws. The catch keeps the
            // "Enter Value" default.
            String value = a.getString(2);
            if (value.length() != 0)
                edittextHint = value;
        } catch (Exception e) {

        }
        try {
            AllowBlank = a.getInteger(0, 0);
        } catch (Exception e) {

        }
        try {
            ImeOption = a.getInteger(3, 0);
        } catch (Exception e) {

        }
        try {
            inputType = a.getInteger(4, 1);
        } catch (Exception e) {
        }
        try {
            wordLimit = a.getInteger(7, -1);
        } catch (Exception e) {
        }
        try {
            multipleLines = a.getBoolean(6, false);
        } catch (Exception e) {

        }
    }

    public void setText(String text) {
        valuetxt.setText(text);
    }

    /**
     * The trimmed text of the value field.
     */
    public String getValue() {
        return valuetxt.getText().toString().trim();
    }

    public void setLabel(String text) {
        label.setText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabled = enabled;
        valuetxt.setEnabled(enabled);
        label.setTextColor(getResources().getColor(enabled ? R.color.black : R.color.gray));
    }

    public void setError() {
        label.setTextColor(getResources().getColor(R.color.Red));
    }

    public void removeError() {
        // Restores gray rather than black while the view is disabled.
        label.setTextColor(getResources().getColor(enabled ? R.color.black : R.color.gray));
    }

    public void setAllowBlank(boolean status) {
        AllowBlank = status ? 1 : 0;
        astrix.setVisibility(AllowBlank == 1 ? GONE : VISIBLE);
    }

    /**
     * Caps the value at limit characters and shows the "typed/limit" counter; -1 removes the cap
     * and hides the counter.
     */
    public void setWordLimit(int limit) {
        wordLimit = limit;
        if (wordLimit < 0) {
            wordLimit = -1;
            this.limit.setVisibility(GONE);
            valuetxt.setFilters(new InputFilter[]{});
        } else {
            this.limit.setVisibility(VISIBLE);
            this.limit.setText(valuetxt.getText().length() + "/" + wordLimit);
            valuetxt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(wordLimit)});
        }
    }

    /**
     * 1 (InputType.TYPE_CLASS_TEXT) text with sentence caps, 2 (InputType.TYPE_CLASS_NUMBER)
     * whole numbers, any other value decimal numbers.
     */
    public void updateInputType(int type) {
        inputType = type;
        if (type == 1) {
            valuetxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        } else if (type == 2) {
            valuetxt.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            valuetxt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        if (multipleLines) {
            valuetxt.setSingleLine(false);
        }
    }

    /**
     * Shows the employee's photo beside the value; null, "" or "-1" hides it.
     */
    public void setEmpPhoto(String empID) {
        if (empID == null || empID.length() == 0 || empID.equalsIgnoreCase("-1")) {
            empPhoto.setImageDrawable(null);
            empPhoto.setVisibility(GONE);
        } else {
            empPhoto.setVisibility(VISIBLE);
            // Only an Activity context can take the holder onto the refresh stack.
            UserInformation.setEmpPhotoToHolder(context, empID, empPhoto, 100,
                    context instanceof Activity, false, false, false);
        }
    }

    /**
     * Required fields must not be blank (whitespace alone counts as blank). Marks the label red
     * when invalid, and clears the mark when valid.
     */
    public boolean checkValid() {
        if (AllowBlank == 1) {
            removeError();
            return true;
        }
        if (getValue().length() == 0) {
            setError();
            return false;
        } else {
            removeError();
            return true;
        }
    }
}
