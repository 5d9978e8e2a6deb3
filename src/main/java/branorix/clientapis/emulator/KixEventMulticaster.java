package branorix.clientapis.emulator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventObject;
import java.util.Vector;

//-------------------------------------------
// KixEventMulticaster
//
// Internal class used to fire events to listeners asynchronously.
// 
class KixEventMulticaster implements Runnable
{
    /**
     * Pending events, oldest first. Events are appended to this list.
     */
    private Vector eventQueue;

    /**
     * For start method. Makes sure we have started before returning.
     */
    private Object startObject;

    /**
     * Set to true by <code>stop</code>. Makes sure the loop in <code>run</code>
     * terminates.
     */
    private boolean pleaseStop;

    /**
     * Shared with <code>KixEmulator</code>
     */
    private Vector kixEmulatorListeners;

    /**
     * Shared with <code>KixEmulator</code>
     */
    private Vector propChangeListeners;

    //------------------------------------
    // Constructor
    //
    public KixEventMulticaster(Vector propChangeListeners, Vector kixEmulatorListeners) {
        // startObject must exist before start() runs, because it is the handshake monitor. The
        // listener Vectors are held by reference, so later changes made by KixEmulator are seen
        // here.
        this.startObject = new Object();
        this.propChangeListeners = propChangeListeners;
        this.kixEmulatorListeners = kixEmulatorListeners;
        start();
    }

    //------------------------------------
    // start
    //
    private synchronized void start() {
        // Initialise queue.
        this.eventQueue = new Vector();

        // start dispatcher.
        synchronized (startObject) {
            // The dispatcher is started while this thread holds startObject. run() cannot notify
            // until wait() releases the lock, so the notify cannot be missed.
            Thread dispatcher = new Thread(this, "KixEventMulticaster");
            // As a daemon, the dispatcher never keeps the JVM alive.
            dispatcher.setDaemon(true);
            dispatcher.start();
            try {
                // If this wait is interrupted, start returns without waiting for the dispatcher to
                // begin.
                startObject.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    //------------------------------------
    // stop
    //
    protected synchronized void stop() {
        // Events already queued are still delivered. run returns only once the queue is empty and
        // pleaseStop is set.
        pleaseStop = true;
        synchronized (eventQueue) {
            eventQueue.notify();
        }
    }

    //------------------------------------
    // run
    //
    public void run() {
        synchronized (startObject) {
            startObject.notify();
        }
        while (true) {
            // Take the next item from the eventQueue - NB we use a Vector as
            // this is inherently synchronized - events may be fired on
            // different threads.
            EventObject evt = null;
            synchronized (eventQueue) {
                // There is a single wait, not a loop. After any wakeup the size is checked again,
                // and an empty queue just goes round the outer loop.
                if (eventQueue.size() == 0 && !pleaseStop) {
                    try {
                        eventQueue.wait();
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
                if (eventQueue.size() == 0 && pleaseStop) {
                    return;
                }
                // Extract event
                if (eventQueue.size() != 0) {
                    evt = (EventObject) eventQueue.elementAt(0);
                    eventQueue.removeElementAt(0);
                }
            }

            // Now actually fire the event.
            if (evt != null) {
                fire(evt);
            }
        }
    }

    //------------------------------------
    // fire
    //
    private void fire(EventObject evt) {
        if (evt instanceof PropertyChangeEvent) {
            firePropertyChange((PropertyChangeEvent) evt);
        } else if (evt instanceof KixEmulatorEvent) {
            fireKixEmulatorEvent((KixEmulatorEvent) evt);
        } else {
            System.err.println("KixEventMulticaster.fire(): unknown event");
        }
    }

    //----------------------------------------------
    // firePropertyChange
    //
    private void firePropertyChange(PropertyChangeEvent event) {
        // N.B. can change listeners on different threads.
        // Therefore synchronize. Note that all concurrent
        // property changes will be processed sequentially.
        Vector listeners;
        synchronized (this) {
            // The list is copied so callbacks run on a snapshot. A listener added or removed
            // during delivery takes effect from the next event.
            listeners = (Vector) this.propChangeListeners.clone();
        }
        for (int i = 0, n = listeners.size(); i < n; i++) {
            PropertyChangeListener target = (PropertyChangeListener) listeners.elementAt(i);
            try {
                // A throwing listener is printed, and the remaining listeners are still called.
                target.propertyChange(event);
            } catch (Exception e) {
                e.printStackTrace();
                // We do not allow a failing propertyChange
                // to prevent other listeners being notified,
                // but print the error anyway.
            }
        }
    }

    //----------------------------------------------
    // fireKixEmulatorEvent
    //
    private void fireKixEmulatorEvent(KixEmulatorEvent event) {
        // N.B. can change listeners on different threads.
        // Therefore synchronize. Note that all concurrent
        // property changes will be processed sequentially.
        Vector listeners_copy;

        synchronized (this) {
            listeners_copy = (Vector) this.kixEmulatorListeners.clone();
        }
        for (int i = 0; i < listeners_copy.size(); i++) {

            KixEmulatorListener interstedParty = (KixEmulatorListener) listeners_copy.elementAt(i);
            switch (event.getID()) {
                case KixEmulatorEvent.HOST_CHANGED_SCREEN:
                    try {
                        // An exception ends only this switch. The loop goes on to the next
                        // listener.
                        interstedParty.hostChangedScreen(event);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
            }
        }
    }

    //------------------------------------
    // fireEvent
    //
    protected void fireEvent(EventObject evt) {
        // This only enqueues and wakes the dispatcher. It returns before any listener runs, and
        // events are delivered in the order they were added.
        synchronized (this.eventQueue) {
            this.eventQueue.addElement(evt);
            this.eventQueue.notify();
        }
    }


}
