package com.avast.client.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class defines methods that can be called after the Async request is finished. But
 * only one of the methods can be called per request. <p/> The method called from within this
 * handler MUST NOT block !
 *
 */
public abstract class GenericAsyncHandler<RESPONSE> {

    /**
     * One logger shared by all subclasses, so their output appears under GenericAsyncHandler's
     * name.
     */
    protected static final Logger LOG = LoggerFactory.getLogger(GenericAsyncHandler.class);

    /**
     * The entry points are final, so trace logging always runs before the overridable hook.
     */
    public final void completed(RESPONSE response) {
        LOG.trace("Processing completition");
        onComplete(response);
    }

    public final void failed(Throwable ex) {
        // A null argument throws a NullPointerException here, before onFail is reached.
        LOG.trace("Processing failure (arg: " + ex.getClass().getSimpleName() + ")", ex);
        onFail(ex);
    }

    public final void cancelled() {
        LOG.trace("Processing cancellation");
        onCancel();
    }

    /**
     * Called if the request was cancelled. Does nothing by default.
     */
    protected void onCancel() {};

    /**
     * Called if there was a failure on processing. This method is called if something unexpected
     * to us happened during the request.
     *
     * @param e
     */
    protected abstract void onFail(Throwable e);

    /**
     * Called when the request completed. This method is called even if the given method did not
     * return status 200. If you need to process an error
     * situations (e.g. 401 http status), just see the status and process it. If the response has
     * non-error status and you just want to get the right response, use {@link FailureDetector}.
     *
     * @param response
     */
    protected abstract void onComplete(RESPONSE response);
}
