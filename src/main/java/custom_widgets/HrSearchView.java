/*
 * Builds a one-line search row in code: a search icon, a text field that takes the spare width,
 * and a clear button. Each edit goes through one text watcher, which copies the text into query,
 * shows the clear button only when there is text, and passes the text to the listener if one is
 * set. The clear button only empties the field, so clearing takes that same watcher path.
 */
package custom_widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A one-line search box with a clear button. query always holds the current text ("" when
 * empty), and the listener hears every change of it.
 */
public class HrSearchView extends LinearLayout {

    /**
     * Called on every edit with the full untrimmed text, including "" after clearing.
     */
    public interface Listener {
        void onTextChanged(String search);
    }

    Context context;
    public String query = "";
    public EditText searchText;
    ImageButton clearBtn;
    /**
     * Stays null until setListener is called; edits made before that only update query and the
     * clear button.
     */
    Listener listener;

    public HrSearchView(Context context) {
        this(context, null);
    }

    public HrSearchView(Context context, AttributeSet attrs) {
        // Passes 0 as defStyleAttr, so every constructor ends in the three-argument one and runs
        // initView once.
        this(context, attrs, 0);
    }

    public HrSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 36 dp in pixels, e.g. density 2.0 gives 72; both icons use this size.
        int iconSize = (int) (36 * getResources().getDisplayMetrics().density);

        ImageView searchIcon = new ImageView(context);
        searchIcon.setImageResource(android.R.drawable.ic_menu_search);
        addView(searchIcon, new LayoutParams(iconSize, iconSize));

        searchText = new EditText(context);
        searchText.setHint("Search");
        searchText.setSingleLine(true);
        searchText.setInputType(InputType.TYPE_CLASS_TEXT);
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.setBackground(null);
        // Width 0 with weight 1 gives the field all the room left between the two icons.
        addView(searchText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        clearBtn = new ImageButton(context);
        clearBtn.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clearBtn.setBackground(null);
        clearBtn.setContentDescription("Clear search");
        clearBtn.setVisibility(GONE);
        clearBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the field fires the watcher, which hides this button and sends "" to
                // the listener.
                searchText.setText("");
            }
        });
        addView(clearBtn, new LayoutParams(iconSize, iconSize));

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                query = s.toString();
                // Whitespace counts as text here, so a single space shows the clear button.
                clearBtn.setVisibility(query.length() > 0 ? VISIBLE : GONE);
                if (listener != null) {
                    listener.onTextChanged(query);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
