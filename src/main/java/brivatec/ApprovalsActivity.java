/*
 * Lists approval requests of one type in three tabs, Pending, Accepted and Rejected, with a
 * spinner that switches between received and sent requests. The type and stage come from a
 * serialized "data" extra or, when that is absent, from the approvaltype and approvalstage query
 * parameters of the launching URI; with neither, the activity finishes. Each page is an
 * ApprovalsActivityListFragment built from the type, the tab position and the spinner position.
 * Picking a spinner item replaces the pager adapter so that every page is recreated. Back from a
 * notification launch at the task root goes to MainActivity.
 */
package brivatec;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import java.util.ArrayList;

import ru.nikartm.support.ImageBadgeView;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;

public class ApprovalsActivity extends AppCompatActivity {

    Spinner spinner;

    ImageBadgeView filterBtn;

    ViewPager2 viewPager;
    TabLayout tabLayout;

    ColumnWiseResultHashMap data;
    int approvalType;
    /**
     * Indexed by ApprovalType minus one: type 1 is "Overtime", type 7 is "Field Pass".
     */
    String[] approvalTypeNames={"Overtime","Subordinate","TagID","Leave","Gate Pass","Expense","Field Pass"};
    String approvalTypeName;
    ViewPagerAdapter viewPagerAdapter;
    ImageButton backbtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approvals);

        getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.ActivityBg));

        spinner=findViewById(R.id.spinner2);
        filterBtn=findViewById(R.id.filterbtn);
        filterBtn.setVisibility(View.GONE);
        viewPager=findViewById(R.id.pager);
        tabLayout=findViewById(R.id.tabs);

        backbtn=findViewById(R.id.backbtn);

        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApprovalsActivity.this.onBackPressed();
            }
        });


         data=(ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");

         if(data==null){
             Uri uri=getIntent().getData();
             if(uri==null){
                 finish();
                 return;
             }
             data=new ColumnWiseResultHashMap();
             // Builds a one-row result holding only the two columns read below; a missing query
             // parameter adds a null value.
             data.addResultColumn(new ResultColumn().setColumnID("ApprovalType").addValueToArray(uri.getQueryParameter("approvaltype")));
             data.addResultColumn(new ResultColumn().setColumnID("ApprovalStage").addValueToArray(uri.getQueryParameter("approvalstage")));

         }

         approvalType=Integer.parseInt( data.getColumnValue("ApprovalType",0));
        // A type outside 1..7 makes the index fail (type 0 gives index -1), and the catch then
        // shows a toast and leaves the screen.
        try{
         approvalTypeName=approvalTypeNames[approvalType-1];
        }
        catch (Exception e){
            Toast.makeText(getApplicationContext(),"Screen not available",Toast.LENGTH_SHORT).show();
            onBackPressed();
            return;
        }

        ArrayList<String> spinnerList=new ArrayList<>();

        // For type 4 the items read "Rcvd Leave Requests" and "Sent Leave Requests"; spinner
        // position 0 means received and 1 means sent.
        spinnerList.add("Rcvd "+approvalTypeName+" Requests");

        spinnerList.add("Sent "+approvalTypeName+" Requests");

        String[] spinnerListArray=new String[spinnerList.size()];
        spinnerList.toArray(spinnerListArray);

        ArrayAdapter<String> arrayAdapter=new ArrayAdapter<>(this,R.layout.approval_spinner_text_layout,spinnerListArray);

        arrayAdapter.setDropDownViewResource(R.layout.approval_spinner_dropdown_layout);

        spinner.setAdapter(arrayAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // A new adapter is needed because createFragment reads the spinner position only
                // when a page is built, so the old fragments would keep the old position. The
                // current tab is kept, and false jumps to it without scrolling.
                int currentItem=viewPager.getCurrentItem();

                    viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), getLifecycle());

                    viewPager.setAdapter(viewPagerAdapter);
                    viewPager.setCurrentItem(currentItem,false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        String approvalStage=data.getColumnValue("ApprovalStage",0);
        // A missing stage becomes "", which matches neither "1" nor "2" and leaves the defaults.
        if(approvalStage==null)
            approvalStage="";

        // Stages 1 and 2 select "Sent". This is set before the adapter below exists, so the first
        // pages are created with that spinner position.
        if(approvalStage.equalsIgnoreCase("1")||approvalStage.equalsIgnoreCase("2")) {
            spinner.setSelection(1);
        }

        viewPagerAdapter=new ViewPagerAdapter(getSupportFragmentManager(),getLifecycle());

        viewPager.setAdapter(viewPagerAdapter);

        // The true argument lets the tabs be repopulated when the adapter's data changes.
        new TabLayoutMediator(tabLayout, viewPager,
                true, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {

                    if(position==0){
                        tab.setText("Pending");
                    }
                    else if(position==1){
                        tab.setText("Accepted");
                    }
                    else
                        tab.setText("Rejected");

            }
        }).attach();

        // The stage picks the opening tab: "1" opens Accepted, "2" opens Rejected, and anything
        // else stays on Pending.
        if(approvalStage.equalsIgnoreCase("1"))
            viewPager.setCurrentItem(1);
        else if(approvalStage.equalsIgnoreCase("2"))
            viewPager.setCurrentItem(2);

    }

    // Drops the cached lists of the tabs not in view so they reload when shown.
    public void refreshList(){
        // Each page's fragment is looked up by the tag the adapter gives it. Any exception, such as
        // a fragment of another class, is ignored.
        for(int i=0;i<viewPagerAdapter.getItemCount();i++){
            try{
            // FragmentStateAdapter tags each fragment "f" plus its item id. With the default ids,
            // which equal the positions, the tags are f0, f1 and f2.
            Fragment fragment=getSupportFragmentManager().findFragmentByTag("f"+viewPagerAdapter.getItemId(i));
            // The page in view is skipped, so its list stays as it is.
            if(i!=viewPager.getCurrentItem() && fragment!=null)
                ((ApprovalsActivityListFragment)fragment).list=null;}
            catch(Exception e){}
        }
    }

    public class ViewPagerAdapter extends FragmentStateAdapter {

        public ViewPagerAdapter(FragmentManager  fragmentManager, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @Override
        public Fragment createFragment(int position) {
            ApprovalsActivityListFragment approvalsListFragment = new ApprovalsActivityListFragment();

                // The spinner position is read here, at creation time, which is why a spinner
                // change needs a new adapter.
                approvalsListFragment.setData(approvalType,position,spinner.getSelectedItemPosition(),ApprovalsActivity.this);

            return approvalsListFragment;        }

        @Override
        public int getItemCount() {
            // Fixed at three pages, matching the three tab labels.
            return 3;
        }
    }
    @Override
    public void onBackPressed() {

        // Only a launch whose action is "FromNotification" (any case) and whose activity is alone
        // in its task goes to MainActivity. There is nothing behind it to return to, so
        // MainActivity is started on its approval screen and this activity finishes.
        if(getIntent().getAction()!=null && getIntent().getAction().equalsIgnoreCase("FromNotification") && ApprovalsActivity.this.isTaskRoot()){
            Intent intentActivity=new Intent(ApprovalsActivity.this,MainActivity.class);
            intentActivity.putExtra("DefaultScreen", R.id.approval);
            startActivity(intentActivity);
            ApprovalsActivity.this.finish();
        }
        else
        super.onBackPressed();
    }

}
