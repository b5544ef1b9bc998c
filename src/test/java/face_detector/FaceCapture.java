package face_detector;

/**
 * The moment the selfie screen's frame processor finds a face inside its oval: it calls
 * onFaceScanned, which takes the picture (the camera stand-in's plain frame under Robolectric).
 */
public class FaceCapture {
    public static void faceFitsTheOval(FaceDetector screen) {
        screen.onFaceScanned();
    }
}
