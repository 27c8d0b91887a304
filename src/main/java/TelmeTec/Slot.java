/*
 * Holds a package-visible int value together with a done flag that starts false.
 */
package TelmeTec;

class Slot 
	{
    boolean done = false;

    int value;

    Slot(int value)
		{
		this.value = value;
		}
	}
