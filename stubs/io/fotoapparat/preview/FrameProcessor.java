// Stand-in for Fotoapparat's FrameProcessor (not served by the registry): receives each preview
// frame, on the camera's worker thread.
package io.fotoapparat.preview;

public interface FrameProcessor {

    void process(Frame frame);
}
