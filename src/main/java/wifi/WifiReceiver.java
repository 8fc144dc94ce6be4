/*
 * On every broadcast, ignores the intent and hands a "wifireceiver"/"finished" message to the
 * handler by calling handleMessage directly, so it runs at once on the receiving thread instead of
 * being queued. setHandler must run before any broadcast arrives.
 */
package wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class WifiReceiver extends BroadcastReceiver {
    private Handler handler;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("type", "wifireceiver");
        bundle.putString("value", "finished");
        message.setData(bundle);
        this.handler.handleMessage(message);
    }
}
