package com.avast.utils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import scala.concurrent.Future;
import scala.concurrent.Promise;

/**
 * Stand-in for the maker's com.avast.utils.FutureUtils, a library that can't be had here:
 * the shared executor for futures and the bridge from Guava futures to Scala futures.
 */
public final class FutureUtils {

    private static final ExecutorService FUTURES_EXECUTOR = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("futures-%d").build());

    private FutureUtils() {
    }

    public static ExecutorService futuresExecutor() {
        return FUTURES_EXECUTOR;
    }

    public static <T> Future<T> javaListenableToScalaFuture(ListenableFuture<T> future) {
        final Promise<T> promise = Promise.<T>apply();
        Futures.addCallback(future, new FutureCallback<T>() {
            @Override
            public void onSuccess(T result) {
                promise.success(result);
            }

            @Override
            public void onFailure(Throwable t) {
                promise.failure(t);
            }
        }, MoreExecutors.directExecutor());
        return promise.future();
    }
}
