/*
 * Wraps a ChipsInputLayout with a label, an always-visible required asterisk and an optional help
 * tooltip. Only the label and help text are read from the HRTextView styleable attributes. Callers
 * reach the chip input through getChipsInputLayout, or preselect one chip by id with setSelection,
 * which moves that chip out of the filterable list into the selected list.
 */
package custom_widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.valtavel.hr.R;
import com.tylersuehr.chips.Chip;
import com.tylersuehr.chips.ChipsInputLayout;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;
import java.util.List;

public class HRChipView extends ConstraintLayout {
    Context context;
    String labelname,
            helpText = "";
    TextView astrix;
    TextView label;
    ImageButton helpBtn;
    ChipsInputLayout chipsInputLayout;
    public HRChipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(attrs);
    }
    public ChipsInputLayout getChipsInputLayout() {
        return chipsInputLayout;
    }
    private void initView(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("ResourceType")
        View view = inflater.inflate(R.layout.hr_chipview, this,
                true);
        label = view.findViewById(R.id.label);
        astrix = view.findViewById(R.id.astrix);
        helpBtn = view.findViewById(R.id.help);
        chipsInputLayout = view.findViewById(R.id.chipsInputLayout);
        // Reuses the HRTextView attribute set, so the same label and help attributes work on this
        // view.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.HRTextView,
                0, 0);
        initAttributes(a);
        a.recycle();
        setLabel(labelname);
        // The asterisk is always shown. This view has no blank-allowed setting.
        astrix.setVisibility(VISIBLE);
        // A missing help attribute comes back as null and is turned into empty text, which hides
        // the help button.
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

    public void clearSelection(){

    }
    public void setLabel(String text) {
        label.setText(text);
    }

    public void setError() {
        label.setTextColor(getResources().getColor(R.color.Red));
    }

    public void removeError() {
        label.setTextColor(getResources().getColor(R.color.black));
    }


    // Reads the HRTextView styleable attributes by their index
    private void initAttributes(TypedArray a) {
        // Index 5 is the label and index 1 is the help text. Each read is guarded so a failure
        // keeps the field's default.
        try {
            labelname = a.getString(5);
        } catch (Exception e) {

        }
        try {
            helpText = a.getString(1);
        } catch (Exception e) {

        }

    }

    /**
     * An unknown id returns without changing anything. Otherwise the chip is taken out of the
     * filterable list, which is set back, and a list holding only that chip is passed as the
     * selection.
     */
    public void setSelection(String id) {
        List<Chip> selection = new ArrayList<>();
        Chip chip = chipsInputLayout.getFilteredChipById(id);
        if (chip == null) {
            return;
        }
        List chips = chipsInputLayout.getFilteredChips();
        chips.remove(chip);
        chipsInputLayout.setFilterableChipList(chips);
        selection.add(chip);
        chipsInputLayout.setSelectedChipList(selection);
    }

}
