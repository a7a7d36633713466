package startup;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Starts the libraries the app needs before any screen: Fresco draws the splash slideshow.
 */
public final class AppInitializer {
    private AppInitializer() {
    }

    public static void init(Application application) {
        Fresco.initialize(application);
    }
}
