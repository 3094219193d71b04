package com.dalvebex.util;

import java.util.Vector;

/** The MessageQueue class implements a thread save data queue that can be used
 * as a storage area between two threads, thus separating the producer and 
 * consumer. To make sure the consumer is properly notified when queue entries
 * become available the calling application must not mess with the lock on the 
 * queue object.
 * 
 * Objects of any type can be added to the queue, and elements are retrieved in
 * the order they were added.
 * 
 */
public class MessageQueue {
	private Vector    items = new Vector();
	private boolean   accepting = true;
	/**
	 * closed stops new items but lets the queued ones drain. accepting set to false by terminate()
	 * makes dequeue return null at once.
	 */
	private boolean   closed    = false;

    /** Add an object to the queue. The object will be added to the end
     * of the queue, and after this happens the queue will notify any 
     * waiting threads.
     * @param obj Any object that should be added to the queue.
     */
    public synchronized void enqueue(Object obj) throws QueueClosedException {
		if (!accepting || closed) {
			throw new QueueClosedException();
		}
		items.addElement(obj);
        // One item was added, so waking a single waiting consumer is enough.
        notify();
    } 
    
    /** Indicate that we have been reopened
     */
    public synchronized void reopen() {
    		// This undoes both close() and terminate(), so enqueue accepts items again and dequeue
    		// blocks again on an empty queue.
    		accepting = true;
    		closed = false;
    }

    /** Indicate that no more messages should be enqueued. Existing
     * data must be dequeued though, and after they have been removed
     * from the queue a null object will be returned.
     */
    public synchronized void close() {
		closed = true;
        // This wakes every blocked consumer so each sees the flag and returns null once the queue
        // is empty.
        notifyAll();
    }    
    
    /** Remove one object from the queue and return the object. If
     * the queue is empty the calling thread will wait until an item
     * arrives.
     * @return The object removed from the queue, or <I>null</I> if
     * terminate() has been called or the queue is closed and empty.
     * @throws InterruptedException Interrupted exception
     */
    public synchronized Object dequeue() throws InterruptedException {
        // The condition is checked again after every wake-up, since wait() can return without a
        // matching notify.
        while ((items.size() == 0) && accepting && !closed) {
            wait();
        }

        // Termination wins: the result is null even if items are still queued.
        if (!accepting) {
            return null;
        }
        // This is reached only when the queue is closed and fully drained.
        if (items.size() == 0) {
            return null;
        }

        Object obj = items.elementAt(0);
        items.removeElementAt(0);
        return obj;
    }
    
    /** Discard the entire contents of the queue. This does not have
     * any effect on the objects that may have been in the queue,
     * they will be subject to GC if no other objects hold a reference.
     */
    public synchronized void clear() {
        items.removeAllElements();
    }
    
    /** Return the number of objects in the queue.
     * @return Number of objects waiting to be dequeued.
     */
    public synchronized int size() {
        return items.size();
    }   
    
    /** Terminate the processing of the MessageQueue. This will
     * prevent further objects to be added to the queue, and it will
     * disregard any previously queued objects not already removed
     * from the queue. If a thread is currently waiting in the 
     * dequeue() method it will be notified just as if an object
     * was added to the queue. This object might subsequently be
     * thrown away, since the accept flag has been turned off.
     */
    public synchronized void terminate() {
        accepting = false;
        // Every blocked consumer is woken, and each of them returns null.
        notifyAll();
        items.removeAllElements();
    }
}
