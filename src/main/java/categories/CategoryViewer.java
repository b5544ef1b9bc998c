/*
 * Shows one category's icon and name, with its ancestor path in small text beneath, in a
 * transparent-background activity. A "CategoryID" extra selects lookup by ID in stored categories;
 * without it, the "Category" extra is shown as is and used to pick the icon.
 */
package categories;

import android.os.Bundle;
import android.text.Html;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;

public class CategoryViewer extends AppCompatActivity {

    TextView name;
    ImageView img;
    /**
     * "-1" stands for "not given" in both fields.
     */
    String categoryID = "-1";
    String category = "-1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_viewer);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        img = findViewById(R.id.img);
        name = findViewById(R.id.name);


        category = getIntent().getStringExtra("Category");
        categoryID = getIntent().getStringExtra("CategoryID");

        if (category == null)
            category = "-1";

        if (categoryID == null)
            categoryID = "-1";


        String catName = "";
        // The ancestor path can only be found from an ID, so in the name-only case catName stays
        // "".
        if (!categoryID.equalsIgnoreCase("-1"))
        {
            catName = CategorySelectorV2.getCategoryHierarchy(categoryID,Categories.getCategories(getApplicationContext()));
            if (!catName.equalsIgnoreCase(""))
                catName = "<br><small><small><small>" + catName + "</small></small></small>";
        }


        if (!categoryID.equalsIgnoreCase("-1"))
        {
            Categories.setCategoryImgToHolderFromID(CategoryViewer.this,categoryID,img);
            name.setText(Categories.getCategoryNameFromID(CategoryViewer.this,categoryID));

            if (!catName.equalsIgnoreCase(""))
                name.setText(Html.fromHtml(name.getText() + catName));
        }
        else {
            Categories.setCategoryImgToHolderFromName(CategoryViewer.this,category,img);
            name.setText(category);
            if (!catName.equalsIgnoreCase(""))
                name.setText(Html.fromHtml(name.getText() + catName));
        }

    }
}
