package startup;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Starts the libraries the app needs before any screen: Fresco draws the splash slideshow, and
 * the Facebook SDK (app id and client token from the manifest) logs the app events.
 */
public final class AppInitializer {
    private AppInitializer() {
    }

    public static void init(Application application) {
        Fresco.initialize(application);
        FacebookSdk.sdkInitialize(application);
    }
}
