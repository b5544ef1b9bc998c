/*
 * Builds a labelled text field whose label is a CheckBox, configured from the HRTextView styleable
 * attributes. initView inflates the layout, reads the attributes by index into fields, and then
 * applies the required marker, input type, hint, optional length limit with a live counter, IME
 * action, multiline mode and a help tooltip. The label colour signals errors, and checkValid turns
 * it red when a required field is empty. The checkbox state and the text value are read separately
 * through isChecked and getValue.
 */
package custom_widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.valtavel.hr.R;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

public class HRCheckboxTextView extends ConstraintLayout {
    Context context;
    public CheckBox checkbox;
    String labelname,
            edittextHint = "Enter Value";
    /**
     * AllowBlank of 1 means optional, and any other value means required. inputType 1 is
     * capitalised text, 2 is integer, and anything else is decimal. wordLimit of -1 means no limit
     * or counter.
     */
    int AllowBlank,
            ImeOption = -1,
            wordLimit = -1,
            inputType = 1,
            errorcolor = getResources().getColor(R.color.Red),
            labelcolor = getResources().getColor(R.color.black);
    boolean multipleLines = false, enabled = true;
    String helpText = "";
    TextView astrix, limit;
    public EditText valuetxt;
    ImageButton helpBtn;
    public HRCheckboxTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(attrs);
    }

    public boolean isChecked(){
       return checkbox.isChecked();
    }
    /**
     * Only the text field is disabled here and the label greyed. The checkbox stays clickable
     * unless setCheckboxEnabled(false) is called. The stored flag lets removeError restore grey
     * rather than black.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        valuetxt.setEnabled(enabled);
        checkbox.setTextColor(getResources().getColor(enabled ? R.color.black : R.color.gray));
    }

    public void setChecked(boolean status) {
        checkbox.setChecked(status);
    }

    public void setCheckboxEnabled(boolean enabled) {
        checkbox.setEnabled(enabled);
    }

    public View getFocusView() {
        return valuetxt;
    }

    public void setText(String text) {
        valuetxt.setText(text);
    }

    private void initView(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("ResourceType")
        View view = inflater.inflate(R.layout.hr_checkbox_textview, this,
                true);
        valuetxt = view.findViewById(R.id.value);
        // inflate with attachToRoot returns this view, so the field's id becomes this id plus
        // R.id.value. Two instances with ids in one layout therefore don't share a field id;
        // without an id the field gets a generated id (as in HRTextView).
        valuetxt.setId(view.getId() != View.NO_ID ? view.getId() + valuetxt.getId() : View.generateViewId());
        checkbox = view.findViewById(R.id.checkBox);
        astrix = view.findViewById(R.id.astrix);
        limit = view.findViewById(R.id.limit);
        helpBtn = view.findViewById(R.id.help);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.HRTextView,
                0, 0);
        initAttributes(a);
        a.recycle();
        // The asterisk is shown for every AllowBlank value other than 1, including the default 0
        // when the attribute is absent.
        if (AllowBlank == 1) {
            astrix.setVisibility(GONE);
        } else {
            astrix.setVisibility(VISIBLE);
        }
        if (inputType == 1) {
            valuetxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        } else if (inputType == 2) {
            valuetxt.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            valuetxt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        setLabel(labelname);
        valuetxt.setHint(edittextHint);
        // A limit caps input length with a LengthFilter and starts the counter at "0/limit".
        if (wordLimit == -1) {
            limit.setVisibility(GONE);

        } else {
            limit.setVisibility(VISIBLE);
            limit.setText("0/" + wordLimit);
            valuetxt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(wordLimit)});
        }
        valuetxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length against the limit, e.g. 12 characters with a limit of
                // 50 gives "12/50".
                limit.setText(s.length() + "/" + wordLimit);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Absent the attribute, initAttributes reads 0, so the default action is Next. Values
        // other than 0 and 1 leave the field's own IME setting.
        if (ImeOption == 0) {
            valuetxt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else if (ImeOption == 1) {
            valuetxt.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        if (multipleLines) {
            valuetxt.setSingleLine(false);
        }
        // When the container takes focus and the inner field is not focusable, the field's click
        // handler is run instead.
        view.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !valuetxt.isFocusable()) {
                    valuetxt.callOnClick();
                }
            }
        });
        // getString returns null for a missing attribute, so help is normalised to empty, which
        // hides the help button.
        if (helpText == null) {
            helpText = "";
        }
        if (helpText.length() == 0) {
            helpBtn.setVisibility(View.GONE);
        } else {
            helpBtn.setVisibility(View.VISIBLE);
            helpBtn.setOnClickListener(new OnClickListener() {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public void onClick(View v) {
                    // The tooltip points at the checkbox label and shows the help text to its end
                    // side.
                    new SimpleTooltip.Builder(context)
                            .anchorView(checkbox)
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

    public void setLabel(String text) {
        checkbox.setText(text);
    }

    public void setError() {
        checkbox.setTextColor(getResources().getColor(R.color.Red));
    }

    public void removeError() {
        checkbox.setTextColor(getResources().getColor(enabled ? R.color.black : R.color.gray));
    }

    /**
     * Keeps the 1/0 encoding used by the attribute, and updates the asterisk immediately to match.
     */
    public void setAllowBlank(boolean status) {
        if (status) {
            AllowBlank = 1;
        } else {
            AllowBlank = 0;
        }
        if (AllowBlank == 1) {
            astrix.setVisibility(GONE);
        } else {
            astrix.setVisibility(VISIBLE);
        }
    }

    // Reads the HRTextView styleable attributes by their index
    private void initAttributes(TypedArray a) {
        // Each read sits in its own try block, so one failing read leaves that field at its
        // declared default and the rest still load.
        try {
            labelname = a.getString(5);
        } catch (Exception e) {

        }
        try {
            helpText = a.getString(1);
        } catch (Exception e) {

        }
        try {
            // A missing hint gives null, and the length call then throws into the empty catch, so
            // the default "Enter Value" is kept. An empty hint is also ignored.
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

    public String getValue() {
        return valuetxt.getText().toString().trim();
    }

    /**
     * Optional fields always pass and clear the red label. Required fields fail only when the
     * trimmed text is empty, e.g. "   " trims to "" and returns false with a red label. The
     * checkbox state plays no part.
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
