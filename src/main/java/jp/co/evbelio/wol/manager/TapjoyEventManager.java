/*
 * Wraps the Tapjoy event API behind a lazily created singleton. sendEvent builds and sends a
 * TJEvent and returns it; the caller then passes that event to sendEventCompleted, which shows its
 * content only when an ad came back. sendTest sends a fixed event whose callbacks only log.
 */
package jp.co.evbelio.wol.manager;

import android.content.Context;
import android.util.Log;

import com.tapjoy.TJError;
import com.tapjoy.TJEvent;
import com.tapjoy.TJEventCallback;
import com.tapjoy.TJEventRequest;

import jp.co.tordalix.util.Trace;

public class TapjoyEventManager {

    private static TapjoyEventManager sSingleton;

    public static TapjoyEventManager getInstance() {
        if (sSingleton == null) {
            sSingleton = new TapjoyEventManager();
        }
        return sSingleton;
    }

    /**
     * Auto-present is set before send(), so it applies to this request; the returned event is what
     * sendEventCompleted later expects.
     */
    public TJEvent sendEvent(final Context context, String eventName, String eventId, boolean autoPresent, TJEventCallback tjCallback) {
        TJEvent event = new TJEvent(context, eventName, eventId, tjCallback);
        event.enableAutoPresent(autoPresent);
        event.send();
        return event;
    }

    public void sendEventCompleted(TJEvent event, boolean adReturned) {
        // A null event with an ad returned is skipped silently, without logging.
        if (adReturned) {
            if (event != null) {
                event.showContent();
                Trace.log(Log.INFO, "You've got an ad!");
            }

        } else {
            Trace.log(Log.INFO, "No ad wad returned.");
        }
    }

    // テスト用のメソッド
    public void sendTest(final Context context) {
        // Every callback only writes to the log; none shows content or grants anything.
        TJEventCallback tjCallback = new TJEventCallback() {
            @Override
            public void contentDidDisappear(TJEvent event) {
                Trace.log(Log.INFO, "Tapjoy event content did disappear");
            }

            @Override
            public void contentDidShow(TJEvent event) {
                Trace.log(Log.INFO, "Tapjoy event content did show");
            }

            @Override
            public void didRequestAction(TJEvent event, TJEventRequest eventRequest) {
                Trace.log(Log.INFO, "Developer should initiate action of type " + eventRequest.type + " with identifier " + eventRequest.identifier + " " + eventRequest.quantity);
            }

            @Override
            public void sendEventCompleted(TJEvent event, boolean adReturned) {
                Trace.log(Log.INFO, "Tapjoy event send completed");
            }

            @Override
            public void sendEventFail(TJEvent event, TJError tjError) {
                Trace.log(Log.INFO, "There was a problem sending the event" + tjError.code + ":" + tjError.message);
            }
        };

        String eventNameTest = "test_event";
        String eventIdTest = "3";
        TJEvent event = new TJEvent(context, eventNameTest, eventIdTest, tjCallback);
        event.send();
    }
}
