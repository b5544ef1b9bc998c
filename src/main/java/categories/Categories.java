/*
 * Looks up category rows (RecID, Name, Color) from a list cached in shared preferences and turns
 * them into icons: rows whose RecID parses to 0–10 use a bundled drawable chosen by name, and
 * other ids get a rectangular tile showing the name's first letter in the stored colour. Two
 * static maps index the shared static categoriesList by name and by RecID, and every lookup first
 * builds them through initMaps if either is null. When preferences hold no list, getCategories
 * falls back to a built-in list of ten and starts a CategoryFetcher. The fetcher's background
 * query saves the server list, replaces categoriesList and rebuilds the maps. The org category
 * version and a per-category last-used time map are also persisted here as JSON.
 */
package categories;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.gson.Gson;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class Categories {
    /**
     * Parallel arrays sharing one index; getBasicCategories gives row i the RecID i+1, so
     * "Training" is "1" and "Other" is "10".
     */
    public static String[] categoryNames = {"Training", "Planning", "Marketing & Sales", "Finance","HR", "IT", "Operations", "Logistics", "Miscellaneous", "Other"};
    public static int[] CategoryDrawable = {R.drawable.category_training,R.drawable.category_planning,R.drawable.category_sales, R.drawable.category_finance, R.drawable.category_hr, R.drawable.category_it ,R.drawable.category_operations ,R.drawable.category_logistics,R.drawable.category_miscellaneous,R.drawable.category_other};
    public static int[] CategoryColors = {R.color.Training,R.color.Planning,R.color.Sales, R.color.Finance, R.color.HR, R.color.IT ,R.color.Operations ,R.color.Logistics,R.color.Miscellaneous,R.color.Other};
    /**
     * Name column value to row index in categoriesList, filled by initMaps; a repeated name keeps
     * the later row's index.
     */
    static HashMap<String,Integer> nameToPos;
    /**
     * RecID column value to row index in categoriesList, filled alongside nameToPos.
     */
    static HashMap<String,Integer> idToPos;
    /**
     * Shared row data behind both maps; loaded from preferences by initMaps or assigned directly
     * by CategoryFetcher.
     */
    public static ColumnWiseResultHashMap categoriesList;
    static HashMap<String,String> idFromName;

    /**
     * Exact, case-sensitive name match through nameToPos; returns that row's RecID, or "-1" when
     * the name is not indexed.
     */
    public static String getIDFromName(Context context, String category){
        if (nameToPos == null || idToPos== null)
            initMaps(context);
        if (nameToPos.get(category) != null ){
            return categoriesList.getColumnValue("RecID",nameToPos.get(category));
        }
        return "-1";

    }
    /**
     * The whole lookup sits in one try, so any failure in it falls back to the generic
     * categories_icon drawable.
     */
    public static Drawable getCategoryDrawable(Context context, String category){
        Drawable drawable;

        try {
            if (nameToPos == null || idToPos== null)
                initMaps(context);
            // Unboxing throws when the name is not indexed; the outer catch turns that into the
            // generic icon.
            int nameMapPos = nameToPos.get(category);
            Category categoryObj = new Category(categoriesList.getColumnValue("RecID", nameMapPos),
                    categoriesList.getColumnValue("Name", nameMapPos), Integer.parseInt(categoriesList.getColumnValue("Color", nameMapPos)));
            String categoryIDStr = categoryObj.getId();
            String color = String.valueOf(categoryObj.getColor());

            // IDs outside the built-in range get a letter tile in the category colour
            if (categoryIDStr == "-1" || Integer.parseInt(categoryIDStr) > 10 || Integer.parseInt(categoryIDStr) < 0) {
                try {
                    // Pick black or white text depending on the background's perceived brightness
                    float redness = ((Integer.parseInt(color) >> 16) & 0xFF);
                    float greeness = (Integer.parseInt(color) >> 8) & 0xFF;
                    float blueness = (Integer.parseInt(color) >> 0) & 0xFF;
                    // Colour is a decimal ARGB int string; for example -256 (opaque yellow) gives
                    // r=255, g=255, b=0, brightness 225.9, which is above 186 and so gives black
                    // text.
                    double brightness = redness * 0.299 + greeness * 0.587 + blueness * 0.114;
                    if (brightness > 186){
                        // The double is reused to hold the chosen text colour and is cast back to
                        // int in the builder.
                        brightness = Color.BLACK;
                    }
                    else
                    {

                        brightness = Color.WHITE;
                    }
                    drawable =  TextDrawable.builder()
                            .beginConfig()
                            .textColor((int) brightness)
                            .useFont(ResourcesCompat.getFont(context, R.font.product_sans_bold)  )
                            .endConfig()
                            .buildRect(category.substring(0,1), Integer.parseInt(color));

                    return drawable;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    drawable =  context.getResources().getDrawable(R.drawable.categories_icon);
                }
            }
            else {
                // In-range ids resolve the bundled resource by name, not by id.
                drawable = context.getResources().getDrawable(getCategoryDrawable(category)) ;
            }

        }
        catch (Exception e){
            drawable =  context.getResources().getDrawable(R.drawable.categories_icon);
        }
        return drawable;

    }
    /**
     * Case-insensitive linear search over categoryNames, so "hr" returns category_hr; a name that
     * is not in the array gets the logistics drawable.
     */
    public static int getCategoryDrawable(String category){
        for (int i =0; i< categoryNames.length; i++){
            if (categoryNames[i].equalsIgnoreCase(category))
                return CategoryDrawable[i];
        }
        return R.drawable.category_logistics;
    }
    /**
     * Parses the stored Color string of the named row, or returns -1 when the name is not indexed;
     * a non-numeric colour throws NumberFormatException to the caller.
     */
    public static int getCategoryColor(Context context,String category){
        if (nameToPos == null || idToPos== null){
            initMaps(context);
        }
        int nameMapPos;
        if (nameToPos.get(category) != null) {
            nameMapPos = nameToPos.get(category);
            return Integer.parseInt(categoriesList.getColumnValue("Color", nameMapPos));
        }
        return -1;

    }
    /**
     * Always replaces both maps, but loads categoriesList from preferences only when it is null,
     * so a list set in memory by CategoryFetcher is reused as it stands.
     */
    public static void initMaps(final Context context) {
        nameToPos = new HashMap<>();
        idToPos = new HashMap<>();

            if (categoriesList == null) categoriesList = Categories.getCategories(context.getApplicationContext());
            if (categoriesList != null) {
                for (int i = 0; i < categoriesList.getRowCount(); i++) {
                    nameToPos.put(categoriesList.getColumnValue("Name", i), i);
                    idToPos.put(categoriesList.getColumnValue("RecID", i), i);
                }
            }

    }

    /**
     * Same as the four-argument form with no click handling.
     */
    public static Category setCategoryImgToHolderFromName(final Context context, String category, final ImageView imageView){
        return setCategoryImgToHolderFromName(context,category,imageView,false);
    }
    /**
     * Returns the built Category, or null when the name is not indexed; in that case the image is
     * left untouched and a server refresh starts.
     */
    public static Category setCategoryImgToHolderFromName(final Context context, String category, final ImageView catImageView,boolean isForeground){
        Category mainCategory = null;
        if (nameToPos == null || idToPos== null){
            initMaps(context);
        }
        if (nameToPos.get(category) != null){
            int nameMapPos = nameToPos.get(category);
            mainCategory = new Category(categoriesList.getColumnValue("RecID", nameMapPos),
                    categoriesList.getColumnValue("Name",nameMapPos), Integer.parseInt(categoriesList.getColumnValue("Color", nameMapPos)));
            Categories.setCategoryDrawableToHolder(context,mainCategory,catImageView);
            // The name is known here, so the viewer gets it with "-1" in place of the id.
            if (isForeground){
                Categories.setClickListener(context,catImageView,category,"-1");

            }
        }else {
            // Constructing the fetcher starts its query; on success it rebuilds the maps, so a
            // later call may find this name.
            CategoryFetcher categoryFetcher = new CategoryFetcher(context);
        }
        return mainCategory;

    }
    public static void setCategoryImgToHolderFromID(final Context context, String categoryID, final ImageView catImageView){
        setCategoryImgToHolderFromID(context,categoryID,catImageView,false);
    }
    /**
     * Same flow keyed by RecID; the click passes "-1" for the name and the real id.
     */
    public static void setCategoryImgToHolderFromID(final Context context, String categoryID, final ImageView catImageView,boolean isForeground) {
        if (nameToPos == null || idToPos == null) {
            initMaps(context);
        }
        int idMapPos;
        if (idToPos.get(categoryID) != null) {
            idMapPos = idToPos.get(categoryID);
            Categories.setCategoryDrawableToHolder(context, categoriesList.getColumnValue("RecID", idMapPos), categoriesList.getColumnValue("Name", idMapPos), categoriesList.getColumnValue("Color", idMapPos), catImageView);
            if (isForeground){
                Categories.setClickListener(context,catImageView,"-1",categoryID);

            }

        } else {
            CategoryFetcher categoryFetcher = new CategoryFetcher(context);
        }

    }
    /**
     * On API 23 and above it also sets genral_btn_ripple_white as the view's foreground. The click
     * opens CategoryViewer with the "Category" and "CategoryID" extras as given; callers in this
     * class set one of the two to "-1".
     */
    public static void setClickListener(final Context context, ImageView catImageView, final String category, final String categoryID){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            catImageView.setForeground(context.getResources().getDrawable(R.drawable.genral_btn_ripple_white));
        }
        catImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, CategoryViewer.class);
                i.putExtra("Category", category);
                i.putExtra("CategoryID", categoryID);
                // Needed when the context is not an Activity, since Android only starts activities
                // from such contexts with NEW_TASK.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        });
    }
    /**
     * Callers must pass an id present in idToPos, because unboxing a missing entry throws.
     */
    public static String getCategoryNameFromID(final Context context,String categoryId){
        if (nameToPos == null || idToPos== null){
            initMaps(context);
        }
        int idMapPos = idToPos.get(categoryId);
            return categoriesList.getColumnValue("Name",idMapPos);
    }
    /**
     * Passes the int colour on as its decimal string.
     */
    public static void setCategoryDrawableToHolder(Context context, final Category category, Object holderObj){
         setCategoryDrawableToHolder(context,category.getId(),category.getName(),String.valueOf(category.getColor()),holderObj);

    }
    /**
     * holderObj must be an ImageView. A tile is sized from the view's layout params, with its font
     * at half the width (a 96 px wide view gets 48 px text). Any failure hides the view with
     * INVISIBLE, which keeps its space. The bundled branch does not change visibility.
     */
    public static void setCategoryDrawableToHolder(Context context, final String categoryIDStr, final String category, String categoryColorStr, Object holderObj){
        if (categoryIDStr == "-1" || Integer.parseInt(categoryIDStr) > 10 || Integer.parseInt(categoryIDStr) < 0) {
            try {

                // Pick black or white text depending on the background's perceived brightness
                float redness = ((Integer.parseInt(categoryColorStr) >> 16) & 0xFF);
                float greeness = (Integer.parseInt(categoryColorStr) >> 8) & 0xFF;
                float blueness = (Integer.parseInt(categoryColorStr) >> 0) & 0xFF;
                double brightness = redness * 0.299 + greeness * 0.587 + blueness * 0.114;
                if (brightness > 186){
                    brightness = Color.BLACK;
                }
                else
                {

                    brightness = Color.WHITE;
                }
                Drawable drawable;
                ViewGroup.LayoutParams params = ((ImageView)holderObj).getLayoutParams();
                drawable = TextDrawable.builder()
                        .beginConfig()
                        .width(params.width)
                        .height(params.height)
                        .textColor((int) brightness)
                        .useFont(ResourcesCompat.getFont(context, R.font.product_sans_bold)  )
                        .fontSize(params.width*1/2)
                        .endConfig()
                        .buildRect(category.substring(0,1), Integer.parseInt(categoryColorStr));
                ((ImageView)holderObj).setImageDrawable(drawable);
                ((ImageView)holderObj).setVisibility(View.VISIBLE);

            }
            catch (Exception e) {
                e.printStackTrace();
                ((ImageView) holderObj).setVisibility(View.INVISIBLE);
            }
        }
        else {
            ((ImageView) holderObj).setImageDrawable(context.getResources().getDrawable(getCategoryDrawable(category)));
        }

    }
    /**
     * Stored in the preferences file named by UserInformation.locationString; commit writes
     * synchronously before returning.
     */
    public static void setOrgCategoryVersion(Context context, String version){
        SharedPreferences settings= context.getSharedPreferences(UserInformation.locationString, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("OrgCategoryVersion", version);
        editor.commit();
    }
    /**
     * Returns "-1" until a version has been saved.
     */
    public static String getOrgCategoryVersion(Context context){
        SharedPreferences settings = context.getSharedPreferences(UserInformation.locationString, Context.MODE_PRIVATE);
        String version = settings.getString("OrgCategoryVersion","-1");
        return version;
    }
    /**
     * The whole ColumnWiseResultHashMap is stored as one Gson JSON string, which getCategories
     * reads back.
     */
    public static void saveCategories(Context context, ColumnWiseResultHashMap categorieses){
        SharedPreferences settings = context.getSharedPreferences(UserInformation.locationString, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();
        editor.putString("CategoriesList", gson.toJson(categorieses));
        editor.commit();
    }
    /**
     * Builds the fallback list: RecIDs "1" to "10", names from categoryNames, colours resolved to
     * ARGB ints as decimal strings, and empty Description and Active.
     */
    public static ColumnWiseResultHashMap getBasicCategories(Context context){
        ColumnWiseResultHashMap categories = new ColumnWiseResultHashMap();
        categories.addResultColumn(new ResultColumn().setColumnID("RecID"));
        categories.addResultColumn(new ResultColumn().setColumnID("Name"));
        categories.addResultColumn(new ResultColumn().setColumnID("Description"));
        categories.addResultColumn(new ResultColumn().setColumnID("Color"));
        categories.addResultColumn(new ResultColumn().setColumnID("Active"));
        for (int i = 0; i < categoryNames.length; i++){
            categories.getColumn("RecID").addValueToArray(""+(i+1));
            categories.getColumn("Name").addValueToArray(categoryNames[i]);
            categories.getColumn("Description").addValueToArray("");
            categories.getColumn("Color").addValueToArray(context.getResources().getColor(CategoryColors[i])+"");
            categories.getColumn("Active").addValueToArray("");
        }
        return categories;
    }
    /**
     * A missing key yields "", which Gson parses to null. That case returns the built-in list and
     * starts a CategoryFetcher, so this never returns null.
     */
    public static ColumnWiseResultHashMap getCategories(final Context context){
        SharedPreferences settings = context.getSharedPreferences(UserInformation.locationString, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        ColumnWiseResultHashMap categoriesList = gson.fromJson(settings.getString("CategoriesList",""),ColumnWiseResultHashMap.class);
        if (categoriesList == null){
            categoriesList = Categories.getBasicCategories(context);
            CategoryFetcher categoryFetcher = new CategoryFetcher(context);
        }
        return categoriesList;
    }

    /**
     * RecID to the epoch millis of its last pick, written by CategorySelector.
     */
    public static void saveCategoriesLastUsedMap(Context context, HashMap<String,Long> categorieses){
        SharedPreferences settings = context.getSharedPreferences(UserInformation.locationString, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();
        editor.putString("CategoriesLastUsedMap", gson.toJson(categorieses));
        editor.commit();
    }
    /**
     * Parsing with the raw HashMap.class makes Gson return the numbers as Double, despite the
     * declared Long values; CategorySelector casts accordingly. Returns null when nothing is
     * saved.
     */
    public static HashMap<String,Long> getCategoriesLastUsedMap(Context context){
        SharedPreferences settings = context.getSharedPreferences(UserInformation.locationString, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        HashMap<String,Long> categoriesLastUsedMap = gson.fromJson(settings.getString("CategoriesLastUsedMap",""),HashMap.class);
        return categoriesLastUsedMap;
    }

    /**
     * Serializable so CategorySelector can return it as an Intent extra; color is an ARGB int.
     */
    public static class Category implements Serializable {

        public String getName() {
            return name;
        }

        public int getColor() {
            return color;
        }

        public String getId() {
            return id;
        }

        String name;
        int color;
        String id;
        public Category(String id,String name, int color){
            this.name = name;
            this.color = color;
            this.id = id;
        }
    }
    /**
     * Each instance runs one query on its own thread; REQUEST_CATEGORIES is a per-instance id used
     * to match the callback to this request.
     */
    public static class CategoryFetcher implements SqlAPIServiceV2.Listener{
        Context context;
        SqlAPIServiceV2 apiService;
        int REQUEST_CATEGORIES = UserInformation.getUniqueID();

        public CategoryFetcher(Context context) {
            this.context = context;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    apiService = new SqlAPIServiceV2(context,CategoryFetcher.this);
                    String sql = SqlString.format("HRApp_Droid_Proc_User_Category_GetListV2 @UserID='%s'", UserInformation.getUserID(context));
                    apiService.execSql(sql,REQUEST_CATEGORIES,"","",false,true);
                }
            }).start();
        }

        @Override
        public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> map, int unique_ID, SQLQueryResult queryResult, String exceptionDetail, String exceptionTitle) {
            // Acts only on success for its own request. It expects result sets named "Categories"
            // and "Version".
            if (queryResult.getErrorCode().get() == 0 &&unique_ID == REQUEST_CATEGORIES){
                ColumnWiseResultHashMap categories= map.get("Categories");
                saveCategories(context.getApplicationContext(),categories);
                ColumnWiseResultHashMap version= map.get("Version");
                // Assigned before initMaps so the maps index the fresh list instead of reloading
                // from preferences.
                categoriesList = categories;
                initMaps(context);
                // Takes the version from row 0 of the Version result.
                setOrgCategoryVersion(context,version.getColumnValue("OrgCategoryVersion",0));

            }
        }

        @Override
        public void DBCheck(boolean requestPending) {

        }

        @Override
        public void OnDBResult(ColumnWiseResultHashMap dataSet, int unique_ID, SQLQueryResult queryResult, String exceptionDetail, String exceptionTitle) {

        }
    }
}
