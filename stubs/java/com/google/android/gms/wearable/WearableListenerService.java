// Stand-in for Google Play services' WearableListenerService (play-services-wearable; Play services are not
// here): an android Service that is handed wearable messages as start Intents (action ACTION_MESSAGE_RECEIVED,
// extras EXTRA_PATH and EXTRA_DATA; this is how a test or a wearable stand-in sends one) and delivers each to
// onMessageReceived on a background thread, one at a time, in order.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    public static final String ACTION_MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_DATA = "data";

    private HandlerThread thread;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("WearableListenerService");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null && ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            final String path = intent.getStringExtra(EXTRA_PATH);
            final byte[] data = intent.getByteArrayExtra(EXTRA_DATA);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onMessageReceived(new MessageEvent() {
                        @Override
                        public String getPath() {
                            return path;
                        }

                        @Override
                        public byte[] getData() {
                            return data;
                        }
                    });
                    stopSelf(startId);
                }
            });
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        thread.quitSafely();
        super.onDestroy();
    }
}
