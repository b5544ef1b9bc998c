// Stand-in for Fotoapparat's WhenDoneListener (not served by the registry): called with a result
// once it is ready.
package io.fotoapparat.result;

public interface WhenDoneListener<T> {

    void whenDone(T result);
}
