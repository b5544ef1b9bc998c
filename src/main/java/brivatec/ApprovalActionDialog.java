/*
 * Shows a borderless confirmation dialog that asks whether to accept or reject a request and
 * collects remarks. When accepting approval type 6 it also shows an amount field prefilled from
 * the request's ExpenseAmount. On Yes both inputs are validated, added to the launching intent and
 * returned with RESULT_OK. No, or a touch outside, finishes without setting a result, so the
 * caller gets RESULT_CANCELED.
 */
package brivatec;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;

import custom_widgets.HRTextView;

import pelrevia.ColumnWiseResultHashMap;

import tickets.AddTicket_MainV3;

public class ApprovalActionDialog extends AppCompatActivity {

    TextView yes,no;
    HRTextView remarks;
    HRTextView approvedAmount;
    TextView msg;
    boolean positive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this comes before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approval_action_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setFinishOnTouchOutside(true);

         remarks = findViewById(R.id.remarksTxt);
         approvedAmount = findViewById(R.id.approvedAmount);

        approvedAmount.setVisibility(View.GONE);
        // A missing "positive" extra defaults to true, so the dialog then asks to accept.
        positive = getIntent().getBooleanExtra("positive",true);

        int approvalType=getIntent().getIntExtra("ApprovalType",-1);
         ColumnWiseResultHashMap data=(ColumnWiseResultHashMap)getIntent().getSerializableExtra("data");

        if(approvalType==6 && positive)
        {
            approvedAmount.setVisibility(View.VISIBLE);
            approvedAmount.setText(data.getColumnValue("ExpenseAmount",0));

        }
        else
            approvedAmount.setText("-1");

        yes=findViewById(R.id.yes);
        no=findViewById(R.id.no);
        msg=findViewById(R.id.msg);

        msg.setText("Are you sure you want to "+(positive?"accept":"reject")+" this request?");

        // The keyboard is opened on the remarks input 200 ms later rather than at once, so the
        // call runs after onCreate has returned and the layout is set.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AddTicket_MainV3.openKeyboard(remarks.valuetxt,ApprovalActionDialog.this);

            }
        }, 200);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(remarks.checkValid() && approvedAmount.checkValid()){
                    // The launching intent is reused as the result, so its original extras
                    // (positive, ApprovalType, data) go back to the caller along with the two new
                    // ones.
                    Intent data=getIntent();
                    data.putExtra("remarks",remarks.getValue());
                    data.putExtra("approvedAmount",approvedAmount.getValue());

                    setResult(RESULT_OK,data);
                    finish();
                }
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
