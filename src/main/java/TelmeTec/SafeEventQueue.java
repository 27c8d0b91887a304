package TelmeTec;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.util.EmptyStackException;

/**
 * Event queue that, once pushed, leaves the queue chain again before pushing another queue, and
 * clears the pump's current source whenever it is popped.
 */
class SafeEventQueue extends EventQueue {

	SafeEventQueue() {
	}

	@Override
	protected void dispatchEvent(AWTEvent event) {
		super.dispatchEvent(event);
	}

	@Override
	public void push(EventQueue queue) {
		try {
			pop();
		} catch (EmptyStackException e) {
			// never pushed, so not in the chain
		}

		// pushes a new event queue onto the top of the chain
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(queue);
	}

	@Override
	protected void pop() {
		super.pop();

		EventPump.currentSource = null;
	}

	@Override
	public AWTEvent getNextEvent() throws InterruptedException {
		// drop the pending event when nested deeper than one level on the dispatch thread
		if (EventPump.pendingEvent != null && EventPump.depth > 1 && EventQueue.isDispatchThread()) {
			EventPump.pendingEvent = null;
		}

		// Call the base class to do the rest of the work
		return super.getNextEvent();
	}
}
