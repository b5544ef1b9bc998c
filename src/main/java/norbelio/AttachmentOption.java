package norbelio;

/**
 * One entry of the chat bar's attachment menu: an id the host switches on, the label shown under
 * the icon, and the icon's drawable resource.
 */
public class AttachmentOption {

    public static final int DOCUMENT_ID = 101;
    public static final int CAMERA_ID = 102;
    public static final int GALLERY_ID = 103;
    public static final int LOCATION_ID = 104;

    private final int id;
    private final String title;
    private final int resourceImage;

    public AttachmentOption(int id, String title, int resourceImage) {
        this.id = id;
        this.title = title;
        this.resourceImage = resourceImage;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getResourceImage() {
        return resourceImage;
    }
}
