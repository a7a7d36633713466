package base;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MessageHandlerTest {

    private final List<String> calls = new ArrayList<>();

    @Test
    public void dataUpdateReachesTheCallbackUnderEachOfItsNames() {
        new MessageHandler() {
            @Override public void onActivityResult2(int type, int message, Uri uri, String tag) { calls.add("result2 " + type + " " + tag); }
        }.onDataUpdated(1, 0, Uri.EMPTY, "a");
        new MessageHandler() {
            @Override public void onUriResult(int type, int message, Uri uri, String tag) { calls.add("uriResult " + type + " " + tag); }
        }.onDataUpdated(2, 0, Uri.EMPTY, "b");
        new MessageHandler() {
            @Override public void onUriReceived(int type, int message, Uri uri, String tag) { calls.add("uriReceived " + type + " " + tag); }
        }.onDataUpdated(3, 0, Uri.EMPTY, "c");

        assertEquals(List.of("result2 1 a", "uriResult 2 b", "uriReceived 3 c"), calls);
    }

    @Test
    public void messagesGoToTheCallbackRegisteredForTheirCodeOnTheMainThread() {
        MessageHandler handler = new MessageHandler();
        handler.registerHandler(1500, msg -> calls.add("orders " + msg.obj));
        handler.registerHandler(1501, msg -> calls.add("lottery " + msg.obj));

        handler.sendMessage(handler.getHandler().obtainMessage(1501, "x"));
        handler.sendMessage(handler.getHandler().obtainMessage(1499, "lost"));
        handler.sendMessage(handler.getHandler().obtainMessage(1500, "y"));
        assertEquals(List.of(), calls);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("lottery x", "orders y"), calls);
    }
}
