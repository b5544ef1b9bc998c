/*
 * Displays a local PDF file full-screen with a watermark of the current user's name and ID, and
 * applies per-user attachment rights fetched by a database query. onCreate loads the file named by
 * the intent, hides the download button and blocks screenshots with FLAG_SECURE, then getRights
 * runs the rights query on a worker thread. OnDBResult applies the returned row on the UI thread:
 * it can show the download button, lift the screenshot block or hide the watermark. A download
 * goes through onDownloadClick, which on API 23 to 32 first obtains storage permission,
 * re-entering itself from the permission and settings callbacks, and then saveFile exports the
 * document to public storage or reuses an earlier export.
 */
package custom_widgets;

import android.Manifest;
import android.animation.LayoutTransition;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.io.File;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import tickets.TicketAttachment;

public class PDFViewer extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    PDFView pdfViewer;
    TextView id;
    TextView fielename;
    ImageButton backbtn;
    ImageButton download;
    ConstraintLayout topBar;
    String uri;
    String attachmentID;
    SqlAPIServiceV2 sqlService;

    /**
     * Request codes for the rights query and for the storage permission and settings round trip;
     * the callbacks compare the incoming requestCode against them.
     */
    int REQUEST_RIGHT=UserInformation.getUniqueID();
    int REQUEST_STORAGE_PERMISSION = UserInformation.getUniqueID();
    /**
     * Row returned by the rights query. It is assigned in OnDBResult before the download listener
     * is attached, so onDownloadClick can read it.
     */
    ColumnWiseResultHashMap rights;
    /**
     * Held so an earlier settings prompt can be dismissed before a new one is built.
     */
    AlertDialog alertDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        getWindow().setStatusBarColor(getResources().getColor(R.color.Black));
        // Block screenshots until the user's rights say otherwise
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        // Animates size changes inside R.id.main, such as the download button or watermark
        // toggling. Any exception, for instance from a container whose getLayoutTransition returns
        // null, is swallowed so the viewer still opens.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
            try{
                ViewGroup container = findViewById(R.id.main);
                container.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            }catch (Exception ex){
            }
        }
        // The activity serves as both the context and the listener, so query results arrive in
        // OnDBResult.
        sqlService = new SqlAPIServiceV2(this,this);
        pdfViewer = findViewById(R.id.pdfView);
        topBar =findViewById(R.id.topBar);
        fielename = findViewById(R.id.filename);
        backbtn = findViewById(R.id.backBtn);
        download = findViewById(R.id.downloadBtn);
        id = findViewById(R.id.id);
        // Download stays hidden until the rights query allows it.
        download.setVisibility(View.GONE);
        // Watermark text takes the form "First Last(UserID)"; it stays visible unless the rights
        // row disables it.
        String name = UserInformation.getFirstName(getApplicationContext())+" "+ UserInformation.getLasttName(getApplicationContext())+"("+UserInformation.getUserID(getApplicationContext())+")";
        id.setText(name);
        id.setShadowLayer(1.6f, 1.5f, 1.3f, getResources().getColor(R.color.WatermarkShadowColor));
        backbtn.setOnClickListener((view)->{
            onBackPressed();
        });
        // The "data" extra is a local file path, "attachmentID" keys the public-copy lookup in
        // saveFile, and "header" is both the title and the file name used on export. If "data" is
        // missing, new File throws a NullPointerException.
        uri = getIntent().getStringExtra("data");
        attachmentID = getIntent().getStringExtra("attachmentID");
        fielename.setText(getIntent().getStringExtra("header"));
        File f = new File(uri);
        // Loads the file with 10 units of spacing between pages and the library's default scroll
        // handle.
        pdfViewer.fromFile(f)
                .spacing(10)
                .scrollHandle(new DefaultScrollHandle(this))
                .load();
        download.setVisibility(View.GONE);
        getRights();
    }
    public void getRights(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The rights query is parameterised only by the current user's ID.
                String sql = SqlString.format("HRApp_Droid_Proc_User_GetAttachmentRight @UserID='%s'",UserInformation.getUserID(getApplicationContext()));
                // Runs on a worker thread; its result is delivered through OnDBResult, which posts
                // every view change to the UI thread.
                sqlService.execSql(sql,REQUEST_RIGHT,"","",false,true);
            }
        });
        thread.start();
    }
    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult sqlQueryResult, String sql, String seqNo) {
        // A nonzero error code is ignored, which leaves the onCreate defaults in place: download
        // hidden, screenshots blocked and watermark shown.
        if(sqlQueryResult.getErrorCode().get()==0){
            if(requestCode==REQUEST_RIGHT){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rights = columnWiseResultHashMap;
                        // Each right is read from row 0 and matched case-insensitively against
                        // "1"; any other value keeps the restrictive state. FLAG_SECURE is only
                        // ever cleared here, never set again.
                        if(rights.getColumnValue("AllowDownload",0).equalsIgnoreCase("1")){
                            download.setVisibility(View.VISIBLE);
                        }else{
                            download.setVisibility(View.GONE);
                        }
                        if(rights.getColumnValue("AllowScreenshot",0).equalsIgnoreCase("1")){
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        }
                        if(rights.getColumnValue("DisableWatermark",0).equalsIgnoreCase("1")){
                            id.setVisibility(View.GONE);
                        }else{
                            id.setVisibility(View.VISIBLE);
                        }
                        // The listener is attached only here, so a download cannot start before
                        // the rights are known.
                        download.setOnClickListener((view)->{
                            onDownloadClick();
                        });

                    }
                });
            }
        }
    }

    /**
     * The multi-result and DB-check callbacks are not used by this screen.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> columnWiseResultHashMap, int requestCode, SQLQueryResult sqlQueryResult, String sql, String seqNo) {

    }

    @Override
    public void DBCheck(boolean b) {

    }
    public void onDownloadClick(){
        // Runtime storage permission is checked only on API 23 to 32. On other levels the code
        // goes straight to the rights check.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU){
            if((checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) || (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)){
                requestStoragePermission();
                return;
            }
        }
        // getCommand on the rights row decides whether saving goes ahead. Otherwise an OK-only
        // dialog refuses the download.
        if(rights.getCommand()) {
            saveFile();
        }else {
            AlertDialog.Builder b1 = new CustomAlertDialog().getBuilder(this);
            AlertDialog ad = b1.setPositiveButton("OK", null).create();
            ad.setMessage("You do not have the rights to download this.");
            ad.show();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Stores the grant result for each READ or WRITE storage entry, then consults the
        // denied-once flag. If it is set, the settings prompt is shown; otherwise onDownloadClick
        // runs again and rechecks the permission.
        if(requestCode==REQUEST_STORAGE_PERMISSION){
            for(int i=0;i<grantResults.length;i++){
                if(permissions[i].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE) || permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    UserInformation.setStoragePermissionResult(getApplicationContext(), grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }
            }
            if(UserInformation.getStoragePermissionDeniedOnce(getApplicationContext())){
                requestStoragePermission();
            }else{
                onDownloadClick();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from app settings, which were opened with this request code, retries the
        // download and its permission check.
        if(requestCode==REQUEST_STORAGE_PERMISSION){
            onDownloadClick();
        }
    }

    public void requestStoragePermission(){
        // After an earlier denial the user is sent to app settings through a dialog. Otherwise the
        // system permission request is made on API 23 and above.
        if(UserInformation.getStoragePermissionDeniedOnce(getApplicationContext())){
            if(alertDialog!=null){
                alertDialog.dismiss();
            }
            AlertDialog.Builder b1 = new CustomAlertDialog().getBuilder(this);

            alertDialog = b1.
                    setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).
                            setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Opens settings with REQUEST_STORAGE_PERMISSION, so the return lands
                            // in onActivityResult.
                            UserInformation.openAppSettings(PDFViewer.this,REQUEST_STORAGE_PERMISSION);
                        }
                    }).create();
            alertDialog.setMessage("To save this allow TrackHr access to your device's storage, Tap Settings > Permissions and turn Camera on and \"Files and media\" on.");
            // The dialog can't be cancelled, so the user must pick one of its buttons; "Not Now"
            // only closes it.
            alertDialog.setCancelable(false);
            alertDialog.show();
        }else{
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            }
        }
    }

    public void saveFile(){
        String output;
        // Reuses a stored public copy if one exists. A "-1" name, a null file or a missing file
        // means there is no usable copy, so the document at uri is copied under the header text; a
        // "-1" from that copy shows the error dialog.
        output = TicketAttachment.getPublicAttachmentFileName(getApplicationContext(),attachmentID);
        File f = TicketAttachment.getPublicAttachmentFile(getApplicationContext(),attachmentID);
        if(output.equalsIgnoreCase("-1") || f==null || !f.exists())
            output = TicketAttachment.moveDocToPublic(this,uri,fielename.getText().toString());
        if(output.equalsIgnoreCase("-1")){
            AlertDialog.Builder b1 = new CustomAlertDialog().getBuilder(this);
            AlertDialog ad = b1.setPositiveButton("OK",null).create();
            ad.setMessage("An error occured");
            ad.show();
            return;
        }
        // Records the exported name. A later save for the same attachmentID then finds the
        // existing file and skips the copy.
        TicketAttachment.setPublicAttachmentLink(getApplicationContext(),attachmentID,output);
        AlertDialog.Builder b1 = new CustomAlertDialog().getBuilder(this);
        AlertDialog ad = b1.setPositiveButton("OK",null).create();
        // Shows the destination as docDir plus "/" plus the file name, in bold.
        ad.setMessage(Html.fromHtml("Document exported to <br><b>"+ TicketAttachment.docDir+"/"+output+"</b>"));
        ad.show();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
