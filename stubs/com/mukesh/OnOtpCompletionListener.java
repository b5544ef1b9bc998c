// Stand-in for mukesh's OtpView library (not served by the registry): told the code once all of an
// OtpView's digits have been entered.
package com.mukesh;

public interface OnOtpCompletionListener {
    void onOtpCompleted(String otp);
}
