/*
 * Robolectric tests that send real GET requests through HttpRequest to the backend run by the
 * AppHost rule. They check that failures reach onError with a code and message, and that
 * onSuccess2 is not called.
 */
package app.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.AppHost;

/** HttpCall's failures, delivered to onError on the main looper. */
@RunWith(RobolectricTestRunner.class)
public class HttpCallTest {
    /**
     * The rule supplies host.base, the backend's root URL, and host.backend, which a test can stop
     * partway through.
     */
    @Rule
    public final AppHost host = new AppHost();

    /** Records what a request delivers; await() runs the main looper until it arrives. */
    private static class Capture extends ResponseHandler {
        String body, errorCode, errorMessage;

        @Override
        public void onSuccess2(String response) {
            body = response;
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        Capture await() {
            // Results arrive asynchronously, so the looper runs until either callback has set its
            // field; asserting earlier would see only nulls.
            AppHost.idleUntil(() -> body != null || errorCode != null);
            return this;
        }
    }

    @Test
    public void aNon2xxStatusReachesOnErrorWithItsCodeAndNoBody() {
        Capture missing = new Capture();
        new HttpRequest(host.base + "no/such/path", missing).get();

        missing.await();
        // An HTTP error status arrives as its number in string form, with an empty message and no
        // body.
        assertEquals("404", missing.errorCode);
        assertEquals("", missing.errorMessage);
        assertNull(missing.body);
    }

    @Test
    public void aRefusedConnectionReachesOnErrorWithTheFixedMessage() {
        // With the backend stopped, the connection fails before any status exists, so the code is
        // empty and only the fixed message is given.
        host.backend.stop();
        Capture refused = new Capture();
        new HttpRequest(host.base + "app/version", refused).get();

        refused.await();
        assertEquals("", refused.errorCode);
        assertEquals("伺服器異常，或網路無回應，請稍後再試", refused.errorMessage);
    }
}
