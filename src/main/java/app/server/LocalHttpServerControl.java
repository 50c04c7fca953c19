/*
 * Starts and stops LocalHttpServerService through intents. Start packs the port number, port name
 * and printer model into a Bundle under fixed string keys, nested in the intent as one extra.
 * Because the keys are plain strings, renaming one here is not caught at compile time.
 */
package app.server;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.starmicronics.starwebprnt.starwebprnt.LocalHttpServerService;

public class LocalHttpServerControl {
    public static void startServer(Context context, int portNumber, String portName, String printerModel) {
        Intent intent = new Intent(context, LocalHttpServerService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("bundle_key_portNumber", portNumber);
        bundle.putString("bundle_key_portName", portName);
        bundle.putString("bundle_key_portType", printerModel);
        intent.putExtra("intent_key_bundle", bundle);
        context.startService(intent);
    }

    public static void stopServer(Context context) {
        // A fresh intent naming the same service class is enough to identify the service to stop.
        context.stopService(new Intent(context, LocalHttpServerService.class));
    }
}
