package tickets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valtavel.hr.UserInformation;

import helper_classes.HexLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static helpers for chat and document attachments. Downloaded attachments live in the private
 * "AttachmentDir" as "Attachment_<id><ext>", unsent chat attachments as "TempAttachment_<id><ext>"
 * (the same names AttachmentManager uses). Documents opened by outside apps are copied to the
 * public Documents/TrackHr/Documents folder, and the copy's name is remembered per attachment id
 * in the "PublicAttachmentLink" preference. Binary values travel as ISO-8859-1 strings, one char
 * per byte.
 */
public class TicketAttachment {

    static String TAG = "TicketAttachment";
    public static String docDir = "TrackHr/Documents";

    /**
     * Attachments whose download failed, by attachment id: "-1" can be retried, any other value
     * (e.g. "0") means the server has no such file. An entry makes doesAttachmenttExist true while
     * getAttachmentUri stays null, so the chat shows an error or "not available" tile instead of
     * downloading again on every bind.
     */
    public static Map<String, String> errorAttachments = new ConcurrentHashMap<>();

    public static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    public static byte[] stringToBytes(String str) {
        return str == null ? null : str.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Text after the last dot of the file name, without the dot; "" when there is none.
     * Example: "report.final.PDF" gives "PDF".
     */
    public static String getExtension(String fileName) {
        if (fileName == null) return "";
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1);
    }

    static File getAttachmentDir(Context context) {
        return new ContextWrapper(context).getDir("AttachmentDir", Context.MODE_PRIVATE);
    }

    static File getPrivateAttachmentFile(Context context, String attachmentID, String extension) {
        return new File(getAttachmentDir(context), "Attachment_" + attachmentID + extension.toLowerCase());
    }

    /**
     * Writes a downloaded or just uploaded attachment to private storage, where
     * getAttachmentUri finds it, and clears any error recorded for it.
     */
    public static boolean saveAttachment(Context context, String attachmentID, byte[] data, String extension) {
        File file = getPrivateAttachmentFile(context, attachmentID, extension);
        if (!writeBytes(file, data)) return false;
        errorAttachments.remove(attachmentID);
        return true;
    }

    /**
     * True when the attachment is on the device (privately or as a linked public copy), or when
     * its download has failed (see errorAttachments).
     */
    public static boolean doesAttachmenttExist(Context context, String attachmentID, String extension) {
        return getAttachmentUri(context, attachmentID, extension) != null || errorAttachments.containsKey(attachmentID);
    }

    /**
     * File URI of the private copy, else of the linked public copy; null when neither exists.
     */
    public static Uri getAttachmentUri(Context context, String attachmentID, String extension) {
        File file = getPrivateAttachmentFile(context, attachmentID, extension);
        if (file.exists()) return Uri.fromFile(file);
        File publicFile = getPublicAttachmentFile(context, attachmentID);
        if (!getPublicAttachmentFileName(context, attachmentID).equalsIgnoreCase("-1") && publicFile.exists())
            return Uri.fromFile(publicFile);
        return null;
    }

    static File getTempAttachmentFile(Context context, TicketView_Main.Message message) {
        return new File(getAttachmentDir(context), "TempAttachment_" + message.id + message.extension.toLowerCase());
    }

    /**
     * Keeps the bytes of an unsent chat attachment (message.attachment must be a byte[]) so its
     * pending bubble can show a preview.
     */
    public static void saveTempAttachment(Context context, TicketView_Main.Message message) {
        writeBytes(getTempAttachmentFile(context, message), (byte[]) message.attachment);
    }

    public static Uri getTempAttachemntUri(Context context, TicketView_Main.Message message) {
        return Uri.fromFile(getTempAttachmentFile(context, message));
    }

    static boolean writeBytes(File file, byte[] data) {
        if (data == null) return false;
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static HashMap<String, String> getPublicAttachmentLink(Context context) {
        try {
            HashMap<String, String> links = new Gson().fromJson(UserInformation.getString(context, "PublicAttachmentLink"),
                    new TypeToken<HashMap<String, String>>() {}.getType());
            return links == null ? new HashMap<>() : links;
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    /**
     * Remembers the public file name the attachment was copied to. "-1" (a failed copy) is not
     * stored.
     */
    public static void setPublicAttachmentLink(Context context, String attachmentID, String fileName) {
        if (fileName == null || fileName.equalsIgnoreCase("-1")) return;
        HashMap<String, String> links = getPublicAttachmentLink(context);
        links.put(attachmentID, fileName);
        UserInformation.saveString(context, "PublicAttachmentLink", new Gson().toJson(links));
    }

    /**
     * Name of the public copy of the attachment, or "-1" when none was made.
     */
    public static String getPublicAttachmentFileName(Context context, String attachmentID) {
        String name = getPublicAttachmentLink(context).get(attachmentID);
        return name == null ? "-1" : name;
    }

    static File getPublicDocDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), docDir);
    }

    public static File getPublicAttachmentFile(Context context, String attachmentID) {
        return new File(getPublicDocDir(), getPublicAttachmentFileName(context, attachmentID));
    }

    /**
     * Copies the file at currentFilePath into Documents/TrackHr/Documents under fileName, numbering
     * it "name(1).ext", "name(2).ext"... when the name is taken. Returns the name written, or "-1".
     */
    public static String moveDocToPublic(Context context, String currentFilePath, String fileName) {
        try {
            File dir = getPublicDocDir();
            if (!dir.exists()) dir.mkdirs();
            String ext = getExtension(fileName);
            String base = ext.length() == 0 ? fileName : fileName.substring(0, fileName.length() - ext.length() - 1);
            String newFileName = fileName;
            for (int i = 1; new File(dir, newFileName).exists(); i++) {
                newFileName = base + "(" + i + ")" + (ext.length() == 0 ? "" : "." + ext);
            }
            File outFile = new File(dir, newFileName);
            try (InputStream in = new FileInputStream(new File(currentFilePath));
                 OutputStream out = new FileOutputStream(outFile)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
            }
            HexLog.e(TAG, "Moved " + currentFilePath + " to " + outFile.getPath());
            return newFileName;
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        }
    }

    /**
     * Opens the file in an outside app through the app's FileProvider, typed by its extension;
     * when no app takes that type, the chooser for any type is shown.
     */
    public static void openFile(Context context, File file) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file.getName()).toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime == null ? "*/*" : mime);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setDataAndType(uri, "*/*");
            context.startActivity(Intent.createChooser(intent, "Open with").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Deletes the signed-in user's downloaded and unsent attachments (on logout). Public copies the
     * user exported stay.
     */
    public static void removeTrackHRDirectory(Context context) {
        errorAttachments.clear();
        deleteRecursive(getAttachmentDir(context));
    }

    static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursive(child);
        }
        file.delete();
    }
}
