/*
 * Lets a task scheduled by laterGlobal be cancelled.
 */
package com.evrorio.duskgiveaways.scheduler;

public interface TaskHandle {
    void cancel();
}
