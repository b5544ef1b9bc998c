// Stand-in for Fotoapparat's PendingResult (not served by the registry): a result worked out on a
// worker thread and handed to the listener on the main thread.
package io.fotoapparat.result;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

public class PendingResult<T> {

    private final Callable<T> work;

    public PendingResult(Callable<T> work) {
        this.work = work;
    }

    public void whenDone(WhenDoneListener<T> listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            T result;
            try {
                result = work.call();
            } catch (Exception e) {
                result = null;
            }
            final T done = result;
            main.post(() -> listener.whenDone(done));
        }, "fotoapparat-result").start();
    }
}
