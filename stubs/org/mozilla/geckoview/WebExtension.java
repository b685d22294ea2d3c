package org.mozilla.geckoview;

import android.support.annotation.NonNull;
import android.util.Log;
import org.json.JSONObject;

/**
 * Stand-in for GeckoView's WebExtension: its id, and the port types that carry messages between
 * an extension's scripts and the app. Ports are opened by the engine, which is not simulated.
 */
public class WebExtension {
  public final String id;

  public WebExtension(String id) {
    this.id = id;
  }

  public interface MessageDelegate {
    void onConnect(@NonNull Port port);
  }

  public interface PortDelegate {
    void onPortMessage(@NonNull Object message, @NonNull Port port);

    void onDisconnect(@NonNull Port port);
  }

  public static class MessageSender {
    private final boolean topLevel;

    public MessageSender(boolean topLevel) {
      this.topLevel = topLevel;
    }

    public boolean isTopLevel() {
      return topLevel;
    }
  }

  public static class Port {
    public final MessageSender sender;

    public Port(MessageSender sender) {
      this.sender = sender;
    }

    public void postMessage(JSONObject message) {
      Log.i("GeckoView", "postMessage " + message);
    }

    public void setDelegate(PortDelegate delegate) {
    }
  }
}
