/*
 * Declares the two async-only settings, I/O thread count and executor.
 */
package com.avast.client;

import java.util.concurrent.Executor;

public interface AsyncSpecificBuilder {

    AsyncSpecificBuilder withIOThreadCount(int ioThreadCount);

    AsyncSpecificBuilder withExecutor(Executor executor);
}
