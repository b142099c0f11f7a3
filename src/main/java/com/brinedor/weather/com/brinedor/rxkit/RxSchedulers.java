/*
 * Adapts the main Looper into an RxJava Scheduler by posting each unit of work to a Handler.
 */
package com.brinedor.weather.com.brinedor.rxkit;

import android.os.Handler;
import android.os.Looper;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public class RxSchedulers {

    /**
     * Runs work on the main Looper, where views and widget updates may be touched.
     */
    public static Scheduler mainThread() {
        // A new Handler is made per call; all of them post to the same main queue.
        Handler handler = new Handler(Looper.getMainLooper());
        return Schedulers.from(handler::post);
    }
}
