package norbelio;

/**
 * Listener that reports recording events back to the implementer
 */
interface RecordingListener {

    /**
     * Called when Recording is Started
     */
    void onRecordingStarted();


    /**
     * Called when Recording is Completed
     */
    void onRecordingCompleted();

    /**
     * Called when Recording is locked
     */
    void onRecordingLocked();

    /**
     * Called when Recording is canceled
     */
    void onRecordingCanceled();


}
