/*
 * Fetches attachments through a SQL service, writes them to app-private storage, copies documents
 * and images into the shared Documents directory, and opens them in in-app viewers or other apps.
 * getAttachment runs its query on a background thread, and OnDBResult matches the request ID
 * before passing the returned columns to saveAttachment, which writes the file and reports through
 * Listener. A JSON map saved through UserInformation links each attachment ID to a public file
 * name. getAttachmentUri prefers that public copy and deletes the private one once both exist.
 * Context must be an Activity wherever permissions are requested or app settings are opened.
 */
package attachment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.ImageViewer;
import custom_widgets.PDFViewer;

import helper_classes.HexLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import tickets.TicketAttachment;
import tickets.TicketView_Main;

public class AttachmentManager implements SqlAPIServiceV2.Listener
{
    Context context;
    Listener listener;
    /**
     * Request ID obtained once per instance; OnDBResult ignores any result whose id differs, so
     * only this instance's queries are handled.
     */
    int REQUEST_ATTACHMENT = UserInformation.getUniqueID();
    SqlAPIServiceV2 sqlAPIServiceV2;
    /**
     * Both folders are relative to the public Documents directory; image copies go under Documents
     * too, not Pictures.
     */
    public String docDir = "TrackHr/Documents";
    public String imgDir = "TrackHr/Images";
    /**
     * Holds the last permission rationale dialog so that a new request can dismiss it, keeping at
     * most one on screen.
     */
    AlertDialog alertDialog;

    public AttachmentManager(Context context, Listener listener)
    {
        this.context = context;
        this.listener = listener;
        // Passing this as the listener routes query results back to OnDBResult below.
        sqlAPIServiceV2 = new SqlAPIServiceV2(context,this);
    }

    /**
     * Returns at once; the outcome arrives later through Listener via OnDBResult and
     * saveAttachment.
     */
    public void getAttachment(String attachmentID)
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                String sql = SqlString.format("HRApp_Droid_Proc_User_GetAttachment @AttachmentID='%s',@UserID='%s'",attachmentID,UserInformation.getUserID(context));
                // The attachment ID given here is what OnDBResult later reads back as extra2 to
                // know which attachment the result belongs to.
                sqlAPIServiceV2.execSql(sql,REQUEST_ATTACHMENT,"",attachmentID,false,true,3,20);
            }
        }).start();
    }

    /**
     * extension must carry its leading dot, e.g. ".pdf", and is compared case-insensitively;
     * fileUri doubles as the viewer header and as the public file name.
     */
    public void openDocViewer(String fileUri, Uri data, String attachmentID, String extension)
    {
        if (extension.equalsIgnoreCase(".pdf"))
        {
            Intent intent = new Intent(context,PDFViewer.class);
            // The PDF viewer gets a plain file path, while the image viewer below gets the full
            // URI string.
            intent.putExtra("data",data.getPath());
            intent.putExtra("header",fileUri);
            intent.putExtra("attachmentID",attachmentID);
            context.startActivity(intent);
        }
        else if (extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".jpeg") || extension.equalsIgnoreCase(".png"))
        {
            Intent intent = new Intent(context,ImageViewer.class);
            intent.putExtra("data",data.toString());
            intent.putExtra("header",fileUri);
            intent.putExtra("attachmentID",attachmentID);
            context.startActivity(intent);
        }
        else
        {
            // Other types are opened from a public copy, so another app can read them.
            String fileName = TicketAttachment.getPublicAttachmentFileName(context,attachmentID);
            File file = TicketAttachment.getPublicAttachmentFile(context,attachmentID);

            // Storage permission is only checked on API 23 to 32. If it is missing, a request is
            // made and the method returns without opening anything, so the caller has to call
            // again after the grant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            {
                int permissionCheck = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                int permissionCheck2 = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                if (permissionCheck != 0 || permissionCheck2 != 0) {
                    requestStoragePermission(UserInformation.getUniqueID());
                    return;
                }
            }

            // A "-1" name is treated as no link. A missing file means the public copy was never
            // made or has since been removed; either way the private file is copied out again.
            if (fileName.equalsIgnoreCase("-1") || file == null || !file.exists())
            {
                String newFileName = TicketAttachment.moveDocToPublic(context, data.getPath(), fileUri);
                if (newFileName == null || newFileName.equalsIgnoreCase("-1"))
                {
                    listener.onAttachmentDownloadError(attachmentID);
                    return;
                }
                // The link is stored only after a successful copy, so a failed copy leaves no
                // stale mapping.
                TicketAttachment.setPublicAttachmentLink(context, attachmentID, newFileName);
            }

            // Re-reads the file through the link just set, so both the existing and the freshly
            // copied case open the same way.
            TicketAttachment.openFile(context,TicketAttachment.getPublicAttachmentFile(context,attachmentID));
        }
    }

    /**
     * Requests the WRITE_EXTERNAL_STORAGE permission.
     * If the permission has been denied previously, a dialog points the user to the app settings,
     * otherwise it is requested directly.
     */
    public void requestStoragePermission(int permissionCode) {

        // Once a denial has been recorded, the user is sent to the settings screen through the
        // dialog instead of the system prompt.
        if (UserInformation.getStoragePermissionDeniedOnce(context)) {
            // Provide an additional rationale to the user if the permission was not granted.

            if (alertDialog!=null)
                alertDialog.dismiss();

            alertDialog = new CustomAlertDialog().getBuilder(context)
                    .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    })
                    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // permissionCode is passed on so the Activity can match the return
                            // from settings.
                            UserInformation.openAppSettings((Activity)context,permissionCode);
                        }
                    })
                    .create();

            alertDialog.setMessage("To save and view documents allow TrackHr access to your device's storage," +
                    " Tap Settings > Permissions and turn Camera on and \"Files and media\" on.");
            // Not cancelable, so the user has to choose one of the two buttons.
            alertDialog.setCancelable(false);
            alertDialog.show();

        } else  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((Activity)context).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionCode);
        }
    }

    /**
     * data holds the file as a Latin-1 string, one char per byte. "0" and "-1" are treated as
     * failure markers. Returns false only when the write throws, and in that case no listener
     * method is called.
     */
    public boolean saveAttachment(String attachmentID, String data, String extension)
    {
        if (data.equalsIgnoreCase("0")|| data.equalsIgnoreCase("-1"))
        {
            listener.onAttachmentDownloadError(attachmentID);
        }
        else
        {
            //Saving Attachment To Storage
            ContextWrapper cw = new ContextWrapper(context);
            // getDir creates the directory when absent; this name and the file name pattern must
            // stay in step with getPrivateAttachmentUri.
            File directory = cw.getDir("AttachmentDir", Context.MODE_PRIVATE);
            // Example: ID "42" with extension ".PDF" gives "Attachment_42.pdf".
            File mypath = new File(directory,"Attachment_"+attachmentID+extension.toLowerCase());
            try {
                // ISO-8859-1 maps chars 0 to 255 straight to byte values, so the original bytes
                // come back unchanged; e.g. char U+00E9 becomes byte 0xE9.
                FileUtils.writeByteArrayToFile(mypath, data.getBytes("ISO-8859-1"));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            listener.onAttachmentDownloaded(attachmentID, mypath.getPath());
        }
        return true;
    }

    public interface Listener
    {
        void onAttachmentDownloaded(String attachmentID, String path);
        void onAttachmentDownloadError(String attachmentID);
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap cwrm, int id, SQLQueryResult sqlQueryResult, String extra, String extra2)
    {
        if (id ==REQUEST_ATTACHMENT)
        {
            // Only the first row's Attachment and Extension columns are used.
            if (sqlQueryResult.getErrorCode().get() == 0) {
                saveAttachment(extra2,cwrm.getColumnValue("Attachment",0), cwrm.getColumnValue("Extension",0));

            }
            else {
                // Sends a failure marker through saveAttachment so the listener's error path fires
                // for this attachment ID.
                saveAttachment(extra2,"-1", "");

            }
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMapLinkedHashMap, int id, SQLQueryResult sqlQueryResult, String extra, String extra2) {

    }

    @Override
    public void DBCheck(boolean b) {

    }

    /**
     * The second argument is handed to getAttachmentUri as its extension.
     */
    public boolean doesAttachmenttExist(String attachmentID, String itemID)
    {
        File mypath = new File(getAttachmentUri(attachmentID,itemID).getPath());
        return mypath.exists();
    }

    /**
     * When a public copy exists, the private copy is deleted and the public URI is returned;
     * otherwise the private path is returned whether or not a file is there. With no link the
     * public name is "-1", and that path is what gets tested.
     */
    public Uri getAttachmentUri(String attachmentID, String extension)
    {
        File file = getPublicAttachmentFile(context,attachmentID);
        if (file.exists()) //When File Exists At Private Storage && Public Storage Then Private File Should Be Deleted From Private Storage
        {
            Uri privateAppStorageDownloadFile = getPrivateAttachmentUri(context, attachmentID, extension);
            File privateFile = new File(privateAppStorageDownloadFile.getPath());
            if (privateFile.exists())
            {
                privateFile.delete();
            }
            return Uri.fromFile(getPublicAttachmentFile(context, attachmentID));
        }

        return getPrivateAttachmentUri(context,attachmentID,extension);
    }

    /**
     * Must build the same path as saveAttachment, or lookups will miss downloaded files.
     */
    private Uri getPrivateAttachmentUri(Context context, String attachmentID,String extension)
    {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("AttachmentDir", Context.MODE_PRIVATE);
        File mypath = new File(directory,"Attachment_"+attachmentID+extension.toLowerCase());
        return Uri.fromFile(mypath);
    }

    /**
     * message.attachment must hold a byte[], or the cast throws. An IO failure is only printed, so
     * callers cannot tell whether the file was written.
     */
    public void saveTempAttachment(Context context, TicketView_Main.Message message) {
        {
            //Saving Attachment To Storage
            ContextWrapper cw = new ContextWrapper(context);
            File directory = cw.getDir("AttachmentDir", Context.MODE_PRIVATE);
            File mypath = new File(directory,"TempAttachment_"+message.id+message.extension.toLowerCase());
            try {
                FileUtils.writeByteArrayToFile(mypath,(byte[])message.attachment);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the same "TempAttachment_" path that saveTempAttachment writes, so the two must
     * change together.
     */
    public Uri getTempAttachemntUri(Context context, TicketView_Main.Message message)
    {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("AttachmentDir", Context.MODE_PRIVATE);
        File mypath = new File(directory,"TempAttachment_"+message.id+message.extension.toLowerCase());
        return Uri.fromFile(mypath);
    }

    /**
     * Inverse of stringToBytes; Latin-1 makes the round trip lossless for every byte value.
     */
    public String bytesToString(byte[] bytes)
    {
        try {
            String str = new String(bytes,"ISO-8859-1");
            return str;
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    public byte[] stringToBytes(String str)
    {
        try
        {
            // Returns null only if the charset lookup fails.
            return str.getBytes("ISO-8859-1");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the whole map, adds or replaces one entry and saves it all back, so a later mapping
     * for the same ID overwrites the earlier one.
     */
    public void setPublicAttachmentLink(Context context, String attachmentID, String fileName) //Maps AttachmentID to public FileName
    {
        HashMap<String,String> links = getPublicAttachmentLink(context);
        if (links==null)
            links =new HashMap<>();

        links.put(attachmentID, fileName);

        Gson gson = new Gson();
        String json = gson.toJson(links);
        UserInformation.saveString(context, "PublicAttachmentLink", json);

    }

    /**
     * Returns null when nothing is stored or the JSON cannot be parsed. Gson yields String values
     * here, which the callers treat as file names.
     */
    public HashMap<String,String> getPublicAttachmentLink(Context context)
    {
        Gson gson = new Gson();
        String storedAttachments = UserInformation.getString(context, "PublicAttachmentLink");

        HashMap links = null;
        try
        {
            links = gson.fromJson(storedAttachments, HashMap.class);
        }catch (Exception ex){}
        return links;
    }

    public String getPublicAttachmentFileName(Context context, String attachmentID) //Returns "-1" when no public file is linked
    {
        try
        {
            HashMap<String, String> links = getPublicAttachmentLink(context);

            // A null map throws here and the catch turns that into "-1".
            if (links.get(attachmentID)!=null)
            {
                return links.get(attachmentID);
            }
        }
        catch (Exception ex){}

        return "-1";
    }

    /**
     * Never returns null; with no link the path ends in a file literally named "-1", so callers
     * must test exists().
     */
    public File getPublicAttachmentFile(Context context, String attachmentID)
    {
        String filePath = getPublicAttachmentFileName(context,attachmentID);

        String folder_main = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();

        File dir = new File(folder_main, docDir);

        File mypath = new File(dir,filePath);
        return mypath;
    }

    ///*** File Open Code
    public void openFile(Context context, File url)
    {
        try {
            // The authority must match the FileProvider declared in the manifest, and the file
            // must sit under one of its configured paths.
            Uri uri = FileProvider.getUriForFile(context,
                    context.getPackageName()+".fileprovider",
                    url);

            HexLog.e("OpenFile",url.getName()+","+uri.toString());

            // The MIME type is picked by substring match on the lowercase name, and the first
            // match wins. So "a.docx" hits the ".doc" branch, and "notes.pdf.txt" is sent as PDF
            // because ".pdf" is tested before ".txt".
            String urls = url.getName().toLowerCase();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if(urls.contains(".doc") || urls.contains(".docx"))
            {
                // Word document
                intent.setDataAndType(uri, "application/msword");
            }
            else if(urls.contains(".pdf"))
            {
                // PDF file
                intent.setDataAndType(uri, "application/pdf");
            }
            else if(urls.contains(".ppt") || urls.contains(".pptx"))
            {
                // Powerpoint file
                intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
            }
            else if(urls.contains(".xls") || urls.contains(".xlsx"))
            {
                // Excel file
                intent.setDataAndType(uri, "application/vnd.ms-excel");
            }
            else if(urls.contains(".zip") || urls.contains(".rar"))
            {
                // Archive file
                intent.setDataAndType(uri, "application/zip");
            }
            else if(urls.contains(".rtf"))
            {
                // RTF file
                intent.setDataAndType(uri, "application/rtf");
            }
            else if(urls.contains(".wav") || urls.contains(".mp3"))
            {
                // WAV audio file
                intent.setDataAndType(uri, "audio/x-wav");
            }
            else if(urls.contains(".gif"))
            {
                // GIF file
                intent.setDataAndType(uri, "image/gif");
            }
            else if(urls.contains(".jpg") || urls.contains(".jpeg") || urls.contains(".png"))
            {
                // JPG file
                intent.setDataAndType(uri, "image/jpeg");
            }
            else if(urls.contains(".txt"))
            {
                // Text file
                intent.setDataAndType(uri, "text/plain");
            }
            else if(urls.contains(".3gp") || urls.contains(".mpg") ||
                    urls.contains(".mpeg") || urls.contains(".mpe") || urls.contains(".mp4") || urls.contains(".avi"))
            {
                // Video files
                intent.setDataAndType(uri, "video/*");
            }
            else
            {
                //for unknown extensions Android will show all applications installed on the device
                intent.setDataAndType(uri, "*/*");
            }

            // NEW_TASK lets this start from a non-Activity context; the read grant lets the
            // receiving app open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(intent);

        } catch (Exception e) {

            // Retries with a wildcard type, which helps when no app handles the specific type. If
            // getUriForFile itself failed, the retry fails the same way and the error is only
            // printed.
            try {
                Uri uri = FileProvider.getUriForFile(context,
                        context.getPackageName()+".fileprovider",
                        url);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "*/*");

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                context.startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public String getExtension(String fileName) {
        return FilenameUtils.getExtension(fileName);
    }

    ///Save File Code
    public String moveDocToPublic(Context context,String currentFilePath, String fileName)
    {
        try
        {
            // Copies the file into the public document folder under a name free of clashes and
            // returns that name. Returns "-1" on any failure, which the callers test for.
            String folder_main = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
            File dir = new File(folder_main, docDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Starts at -1 so the first loop pass rebuilds the plain name before any "(n)" suffix
            // is added.
            int dupCounter = -1;
            String newFileName = fileName;

            // The listing is taken once before the loop, and names are compared case-insensitively
            // by checkFileExists.
            File[] files = dir.listFiles();
            while (checkFileExists(files,newFileName))
            {
                dupCounter++;
                String[] ff = fileName.split("\\.");
                // Example: "report.pdf" taken gives "report.pdf" again at counter 0, then
                // "report(1).pdf" at 1. Only the first and last dot-separated parts are kept, so
                // "a.b.pdf" becomes "a(1).pdf".
                newFileName = ff[0]+(dupCounter==0?"":"("+dupCounter+")")+"."+ff[ff.length-1];
            }

            HexLog.e("MoveFile",currentFilePath);
            File outPath = new File(dir,newFileName);
            try (FileInputStream in = new FileInputStream(new File(currentFilePath)))
            {
                // Writing through the content resolver with a file URI; a null stream is reported
                // as "-1".
                OutputStream out = context.getContentResolver().openOutputStream(Uri.fromFile(outPath));

                if (out==null)
                    return "-1";

                try {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }finally {
                    if (out != null) {
                        out.close();
                    }
                }
            }

            return newFileName;

        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        }
    }

    /**
     * Reads the whole stream into memory in 1024-byte chunks; returns null when an IOException
     * occurs.
     */
    public byte[] getBytesFromUri(Context context, Uri uri)
    {
        byte[] byteArray = null;
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            byteArray = byteBuffer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return byteArray;
    }

    /**
     * The name depends only on the current day, suffix and extension, so the same suffix on the
     * same day maps to one file.
     */
    public String moveImgToPublic(Context context,String currentFilePath, String suffix)
    {
        try
        {
            // Strips the scheme so the rest can be opened as a plain path.
            if (currentFilePath.contains("file://"))
                currentFilePath = currentFilePath.replaceAll("file://","");

            String folder_main = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
            File dir = new File(folder_main, imgDir);
            if (!dir.exists())
            {
                dir.mkdirs();
            }

            String date = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
            // Example: suffix "7" and source "photo.png" give "IMG-yyyyMMdd-TH7.png" with the day
            // filled in.
            String newFileName = "IMG-" + date+"-TH"+suffix+"."+getExtension(currentFilePath);

            File outPath = new File(dir, newFileName);

            // An existing file with that name is reused as is, and the source is not copied again.
            if (outPath.exists())
            {
                return newFileName;
            }

            HexLog.e("MoveFile",currentFilePath);
            try (FileInputStream in = new FileInputStream(new File(currentFilePath)))
            {
                OutputStream out = context.getContentResolver().openOutputStream(Uri.fromFile(outPath));
                if (out==null)
                    return "-1";

                try {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }finally {
                    if (out != null) {
                        out.close();
                    }
                }
            }

            return newFileName;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-1";
    }

    /**
     * files must be non-null. The match ignores case, so "Report.PDF" counts as taken when
     * "report.pdf" exists.
     */
    public boolean checkFileExists(File[] files,String name)
    {
        for (int i = 0; i<files.length; i++)
        {
            if (files[i].getName().equalsIgnoreCase(name))
                return true;
        }

        return false;
    }
}
