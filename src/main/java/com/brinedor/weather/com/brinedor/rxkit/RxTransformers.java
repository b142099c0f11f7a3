/*
 * A reusable compose step, used as observable.compose(applySchedulers()), that moves subscription
 * work to the io pool and delivery to the main Looper.
 */
package com.brinedor.weather.com.brinedor.rxkit;

import rx.Observable;
import rx.schedulers.Schedulers;

public class RxTransformers {

    /**
     * Subscribes on the io scheduler and delivers results on the main thread.
     */
    public static <T> Observable.Transformer<T, T> applySchedulers() {
        return observable -> observable.subscribeOn(Schedulers.io()).observeOn(RxSchedulers.mainThread());
    }
}
