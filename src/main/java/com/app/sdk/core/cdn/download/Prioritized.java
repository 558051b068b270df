/*
 * Lets a queue compare runnables without knowing their concrete types.
 */
package com.app.sdk.core.cdn.download;

/**
 * Work that PriorityExecutor orders by priority, then by sequence.
 */
interface Prioritized extends Runnable {

  ThreadPoolSupport.Priority getPriority();

  int getSequence();
}
