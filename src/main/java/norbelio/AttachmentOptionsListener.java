/*
 * Callback that receives the AttachmentOption the user clicked.
 */
package norbelio;

public interface AttachmentOptionsListener {
    void onClick(AttachmentOption attachmentOption);
}
