package app.core;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * The app's one event bus. Events posted from any thread are delivered on the main thread.
 */
public class MainThreadBus extends Bus {

    public static final MainThreadBus instance = new MainThreadBus();

    private MainThreadBus() {
    }

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            // Handed to the main looper; the event is delivered once the current main-thread work
            // is done.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    MainThreadBus.super.post(event);
                }
            });
        }
    }
}
