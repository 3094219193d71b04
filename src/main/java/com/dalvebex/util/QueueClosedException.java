package com.dalvebex.util;

/** An exception class that might be thrown when trying to enqueue to 
 * a closed queue.
 * 
 */
public class QueueClosedException extends Exception {
    private static final long serialVersionUID = 8010498188807327679L;

    /** Create exception object.
     */
    public QueueClosedException() {
        // MessageQueue.enqueue throws this after close() or terminate().
        super("Queue has been closed!");
    }
}
