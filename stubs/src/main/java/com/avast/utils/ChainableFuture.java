/*
 * Wraps a Guava ListenableFuture and delegates every Future method to it; transform and andThen
 * each build a new wrapper through Futures.transform and Futures.transformAsync, on the direct
 * executor unless one is given. addCallback registers on this wrapper itself and returns it rather
 * than a new future.
 */
package com.avast.utils;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the maker's com.avast.utils.ChainableFuture, a library that can't be had here:
 * a ListenableFuture whose transformations chain, built on Guava's Futures.
 */
public class ChainableFuture<T> implements ListenableFuture<T> {

    private final ListenableFuture<T> future;

    public ChainableFuture(ListenableFuture<T> future) {
        this.future = future;
    }

    public static <T> ChainableFuture<T> completed(T value) {
        return new ChainableFuture<>(Futures.immediateFuture(value));
    }

    public static <T> ChainableFuture<T> failed(Throwable cause) {
        return new ChainableFuture<>(Futures.<T>immediateFailedFuture(cause));
    }

    /**
     * Runs the callable on the executor and completes as the future it returns completes.
     */
    public static <T> ChainableFuture<T> executedAndDereferenced(Callable<ListenableFuture<T>> callable, Executor executor) {
        return new ChainableFuture<>(Futures.submitAsync(callable::call, executor));
    }

    protected ListenableFuture<T> internalFuture() {
        return future;
    }

    public <R> ChainableFuture<R> transform(Function<? super T, ? extends R> function) {
        return transform(function, MoreExecutors.directExecutor());
    }

    public <R> ChainableFuture<R> transform(Function<? super T, ? extends R> function, Executor executor) {
        return new ChainableFuture<>(Futures.transform(future, function, executor));
    }

    public <R> ChainableFuture<R> andThen(AsyncFunction<? super T, ? extends R> function) {
        return andThen(function, MoreExecutors.directExecutor());
    }

    public <R> ChainableFuture<R> andThen(AsyncFunction<? super T, ? extends R> function, Executor executor) {
        return new ChainableFuture<>(Futures.transformAsync(future, function, executor));
    }

    public ChainableFuture<T> addCallback(FutureCallback<? super T> callback) {
        return addCallback(callback, MoreExecutors.directExecutor());
    }

    /**
     * The callback reads this future's own get(), so a subclass overriding get() decides what it sees.
     */
    public ChainableFuture<T> addCallback(FutureCallback<? super T> callback, Executor executor) {
        Futures.addCallback(this, callback, executor);
        return this;
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
        future.addListener(listener, executor);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }
}
