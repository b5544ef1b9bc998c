// Stand-in for tylersuehr's ChipsInputLayout (not served by the registry): a row of the selected
// chips (tap one to remove it), a text input, and below it the filterable chips whose title or
// subtitle contains the typed text (tap one to select it); backspace in an empty input removes the
// last chip.
package com.tylersuehr.chips;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public class ChipsInputLayout extends LinearLayout {

    private static final int MAX_SUGGESTIONS = 5;

    public EditText mChipsInput;

    private final ChipDataSource dataSource = new ChipDataSource();
    private final LinearLayout chipsRow;
    private final HorizontalScrollView chipsScroll;
    private final LinearLayout suggestions;
    private final float density;

    public ChipsInputLayout(Context context) {
        this(context, null);
    }

    public ChipsInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL);

        chipsScroll = new HorizontalScrollView(context);
        chipsScroll.setHorizontalScrollBarEnabled(false);
        chipsRow = new LinearLayout(context);
        chipsRow.setOrientation(HORIZONTAL);
        chipsScroll.addView(chipsRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(chipsScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mChipsInput = new EditText(context);
        mChipsInput.setSingleLine(true);
        mChipsInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mChipsInput.setHint("Type to search");
        addView(mChipsInput, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        suggestions = new LinearLayout(context);
        suggestions.setOrientation(VERTICAL);
        addView(suggestions, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mChipsInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showSuggestions();
            }
        });
        mChipsInput.setOnFocusChangeListener((v, hasFocus) -> showSuggestions());
        mChipsInput.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                    && mChipsInput.length() == 0 && !dataSource.selected.isEmpty()) {
                deselect(dataSource.selected.get(dataSource.selected.size() - 1));
                return true;
            }
            return false;
        });
        refresh();
    }

    public void setFilterableChipList(List<? extends Chip> chips) {
        dataSource.setFilterable(chips);
        showSuggestions();
    }

    /** The live list of chips that can still be picked. */
    public List<? extends Chip> getFilteredChips() {
        return dataSource.filtered;
    }

    public Chip getFilteredChipById(Object id) {
        return dataSource.findFiltered(id);
    }

    public void addFilteredChip(Chip chip) {
        if (chip != null && !dataSource.filtered.contains(chip)) {
            dataSource.filtered.add(chip);
        }
        refresh();
    }

    public void setSelectedChipList(List<? extends Chip> chips) {
        dataSource.setSelected(chips);
        refresh();
    }

    /** The live list of selected chips. */
    public List<? extends Chip> getSelectedChips() {
        return dataSource.selected;
    }

    public void addSelectionObserver(ChipDataSource.SelectionObserver observer) {
        dataSource.addObserver(observer);
    }

    private void select(Chip chip) {
        mChipsInput.setText("");
        dataSource.select(chip);
        refresh(); // observers may have changed the lists
    }

    private void deselect(Chip chip) {
        dataSource.deselect(chip);
        refresh();
    }

    private void refresh() {
        chipsRow.removeAllViews();
        for (Chip chip : dataSource.selected) {
            chipsRow.addView(chipView(chip));
        }
        chipsScroll.setVisibility(dataSource.selected.isEmpty() ? GONE : VISIBLE);
        showSuggestions();
    }

    private View chipView(final Chip chip) {
        TextView view = new TextView(getContext());
        view.setText(chip.getTitle() + "  \u2715");
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setGravity(Gravity.CENTER_VERTICAL);
        int padH = Math.round(12 * density);
        int padV = Math.round(6 * density);
        view.setPadding(padH, padV, padH, padV);
        view.setTextColor(0xDE000000);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFE0E0E0);
        bg.setCornerRadius(16 * density);
        view.setBackground(bg);
        Drawable avatar = chip.getAvatarDrawable();
        if (avatar != null) {
            Drawable icon = avatar.getConstantState() != null ? avatar.getConstantState().newDrawable().mutate() : avatar;
            int size = Math.round(24 * density);
            icon.setBounds(0, 0, size, size);
            view.setCompoundDrawables(icon, null, null, null);
            view.setCompoundDrawablePadding(Math.round(6 * density));
        }
        view.setOnClickListener(v -> deselect(chip));
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, Math.round(4 * density), Math.round(6 * density), Math.round(4 * density));
        view.setLayoutParams(lp);
        return view;
    }

    private void showSuggestions() {
        suggestions.removeAllViews();
        String query = mChipsInput.getText().toString().trim().toLowerCase(Locale.getDefault());
        if (query.isEmpty() || !mChipsInput.hasFocus()) {
            suggestions.setVisibility(GONE);
            return;
        }
        int shown = 0;
        for (final Chip chip : dataSource.filtered) {
            if (shown == MAX_SUGGESTIONS) {
                break;
            }
            if (!matches(chip.getTitle(), query) && !matches(chip.getSubtitle(), query)) {
                continue;
            }
            TextView row = new TextView(getContext());
            String subtitle = chip.getSubtitle();
            row.setText(subtitle == null || subtitle.isEmpty() ? chip.getTitle() : chip.getTitle() + "\n" + subtitle);
            int pad = Math.round(8 * density);
            row.setPadding(pad, pad, pad, pad);
            row.setTextColor(0xDE000000);
            row.setOnClickListener(v -> select(chip));
            suggestions.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            shown++;
        }
        suggestions.setVisibility(shown == 0 ? GONE : VISIBLE);
    }

    private static boolean matches(String text, String query) {
        return text != null && text.toLowerCase(Locale.getDefault()).contains(query);
    }
}
