package TelmeTec;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/**
 * Dispatches pending AWT events while a component waits on the event dispatch thread, so a GUI
 * stays responsive. Does nothing when headless or on another thread.
 */
public class EventPump
{
	static Object currentSource;
	static AWTEvent pendingEvent;
	static int depth;
	private static SafeEventQueue queue;

	public static void pump(Object owner)
	{
		if (GraphicsEnvironment.isHeadless() || !EventQueue.isDispatchThread())
			return;
		if (queue == null)
		{
			queue = new SafeEventQueue();
			Toolkit.getDefaultToolkit().getSystemEventQueue().push(queue);
		}
		depth++;
		currentSource = owner;
		try
		{
			while (queue.peekEvent() != null)
			{
				pendingEvent = queue.getNextEvent();
				if (pendingEvent != null)
					queue.dispatchEvent(pendingEvent);
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		finally
		{
			depth--;
		}
	}
}
