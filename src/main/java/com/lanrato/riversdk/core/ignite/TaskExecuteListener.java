/*
 * Callback that each SDKTask calls on its listeners after execute returns.
 */
package com.lanrato.riversdk.core.ignite;

public interface TaskExecuteListener {

    void onTaskFinished(SDKTask task);
}
