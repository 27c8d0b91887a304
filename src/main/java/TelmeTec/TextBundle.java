/*
 * Holds label, text, type and value strings, all starting empty, plus vectors of labels and texts.
 */
package TelmeTec;

import java.util.Vector;

class TextBundle
{
	public String label = "";
	public Vector<String> labels = new Vector<String>();
	public String text = "";
	public Vector<String> texts = new Vector<String>();
	public String type = "";
	public String value = "";
}
