/*
 * Runs each submitted task on a newly created and started thread, with no pooling or queueing.
 */
package com.briribex.kmpdfkit.manager;

import java.util.concurrent.Executor;

class ThreadPerTaskExecutor implements Executor {

    @Override
    public void execute(Runnable r) {
        new Thread(r).start();
    }
}
