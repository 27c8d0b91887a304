package TelmeTec;

import java.util.Vector;

class CanonicalXmlWriter extends EventWriter
{
	public CanonicalXmlWriter(Object output, Object result)
	{
		super(output, result);
		resetWriter();
	}

	public void setMode(int newMode)
	{
		mode = newMode;

		setCanonicalMode(isCanonical());
	}

	public void writeString(String str)
	{
		write(str);
	}

	public void writeTag(String tag)
	{
		// Clear out the prefixes
		prefixes.clear();

		if (tag != null)
		{
			if (length(tag) != 0)
				split(tag, " ", prefixes);
		}
	}

	public void setEmitCharacters(boolean value)
	{
		emitCharacters = value;
	}

	public void setNormalizeNewlines(boolean value)
	{
		normalizeNewlines = value;
	}

	private void resetWriter()
	{
		mode = 0;
		pendingNewline = false;
		hasContent = false;

		state = 0;
		depth = 0;
		frames.clear();

		emitCharacters = false;
		normalizeNewlines = true;
	}

	private String canonicalText(String text)
	{
		TextBuffer2 buf1 = new TextBuffer2();

		// Handle any newline normalization
		if (normalizeNewlines)
		{
			for (int iter = 0; iter < length(text); ++iter)
			{
				char ch = text.charAt(iter);

				// A CR followed by LF is dropped in favour of that LF; a lone CR becomes LF.
				// "a\r\nb\rc" becomes "a\nb\nc".
				if (ch == '\r')
				{
					if (iter + 1 < length(text) && text.charAt(iter + 1) == '\n')
						continue;
					ch = '\n';
				}

				buf1.append(ch);
			}

			text = buf1.getText();
		}

		// Decode character references
		TextBuffer2 buf2 = new TextBuffer2();

		decodeEntities(text, buf2);

		String text2 = buf2.getText();

		// Handle whitespace
		if (scopeCount() == 0)
		{
			int iter = 0;

			while (iter < length(text2))
			{
				if (!isWhitespace(text2.charAt(iter)))
					break;

				++iter;
			}

			if (iter >= length(text2))
				return "";

			text2 = text2.substring(iter);
		}

		// Canonicalize any carriage return characters
		TextBuffer2 buf3 = new TextBuffer2();

		// Any CR still present after decoding, for example from "&#xD;" when newlines are not
		// normalized, is written back as a character reference.
		for (int iter = 0; iter < length(text2); ++iter)
		{
			char ch = text2.charAt(iter);

			if (ch == '\r')
				buf3.append("&#xD;");
			else
				buf3.append(ch);
		}

		textBuffer.setText(buf3.getText());

		return textBuffer.getText();
	}

	private String normalizePi(String text)
	{
		TextBuffer2 buf = new TextBuffer2();
		int state = 0;

		// Walk through the processing instruction
		for (int iter = 0; iter < length(text); ++iter)
		{
			char ch = text.charAt(iter);

			// States: 0 and 1 match the "<?" opener, 2 skips whitespace before the target, 3 is
			// the target, 4 copies the data unchanged, 5 is the whitespace run after the target
			// (one space if data follows), 6 follows a '?', and 7 ends the instruction and copies
			// nothing more.
			switch (state)
			{
			// State 0: Walking the '<' characters at
			//   the start of a PI block
			case 0:
				if (ch == '<')
				{
					buf.append(ch);
					state = 1;
				}
				break;

				// State 1: Checking for the '?' character that
				//   signals a processing instruction
			case 1:
				if (ch == '?')
				{
					buf.append(ch);
					state = 2;
				}
				break;

				// State 2: Walking white space to get to the PI
				//   data
			case 2:
				if (isWhitespace(ch))
					break;

				buf.append(ch);

				if (ch == '?')
					state = 6;
				else
					state = 3;

				break;

				// State 3: In the body of the PI
			case 3:
				if (ch == '\r')
				{
					// Check for a compound newline
					if (length(text) > iter + 1 && text.charAt(iter + 1) == '\n')
					{
						if (normalizeNewlines)
							buf.append('\n');
						else
							buf.append("\r\n");

						// Skips the LF of a CRLF pair so it is written only once.
						++iter;
					}
					// Otherwise write whatever newline is necessary
					else
						buf.append(normalizeNewlines ? '\n' : ch);

					state = 4;
				}
				else if (ch == '\n')
				{
					buf.append(ch);
					state = 4;
				}
				// See if we're transitioning to a whitespace
				//   sequence
				else if (isWhitespace(ch))
				{
					// The whitespace is not written yet; state 5 adds a single space only if
					// non-whitespace other than '?' follows, so whitespace before "?>" is dropped.
					state = 5;
				}
				else
					buf.append(ch);

				break;

				// State 4: Going through the data in a line of
				//   the body
			case 4:
				buf.append(ch);
				if (ch == '?')
					state = 6;
				break;

				// State 5: Processing a whitespace sequence in
				//   the body
			case 5:
				if (isWhitespace(ch))
				{
				}
				else if (ch == '?')
				{
					buf.append(ch);
					state = 6;
				}
				else
				{
					buf.append(' ');
					buf.append(ch);
					state = 4;
				}
				break;

				// State 6: Checking for the end of the processing
				//  instruction
			case 6:
				buf.append(ch);
				if (ch == '>')
					state = 7;
				else
					state = 4;
				break;
			}
		}

		textBuffer.setText(buf.getText());

		return textBuffer.getText();
	}

	// Normalizes an attribute value
	private String formatAttribute(String type, String value,
		String text)
	{
		TextBuffer2 buf1 = new TextBuffer2();

		// Place the value in the buffer
		buf1.setText(value);

		// For CDATA attribute types, escape markup characters
		if (textMatches(type, "CDATA"))
		{
			// Make sure ampersand characters are escaped
			buf1.replace("&", "&amp;");

			// Make sure less than and greater than are escaped
			buf1.replace("<", "&lt;");
			buf1.replace(">", "&gt;");
		}
		// Otherwise use the given text
		else
			buf1.setText(text);

		textBuffer.setText(buf1.getText());

		return textBuffer.getText();
	}

	// Orders and normalizes the attributes and namespace declarations
	private void buildAttributeLists(StringArray names, StringArray values,
		StringArray uris, StringArray uriValues)
	{
		TextBuffer2 buf1 = new TextBuffer2();
		NamespaceScope scope = currentScope();

		scope.getNamespaceNames(names);
		scope.getAttributeNames(values);

		// Remove duplicate namespaces to be written out
		pruneNamespaces(names);

		// Sort the namespace declarations and the attributes
		sortNames(names);
		// Unprefixed attributes sort before prefixed ones; prefixed ones sort by namespace URI,
		// then by local name.
		sortAttributes(values);

		// Walk through all the namespace declarations
		for (int iter = 0; iter < names.size(); ++iter)
		{
			// An empty name marks a removed declaration
			if (textMatches(names.get(iter), ""))
				uris.add("");
			else
			{
				String text = namespaceUri(names.get(iter), true);

				writeEscapedValue(text, buf1);

				uris.add(buf1.getText());
			}
		}

		// Walk through all the attributes and escape their values
		for (int iter = 0; iter < values.size(); ++iter)
		{
			writeEscapedValue(attributeValue(values.get(iter)), buf1);

			uriValues.add(buf1.getText());
		}
	}

	// Writes out the end tag
	private void writeEndTag(String name, TextBuffer2 buf)
	{
		buf.append("</");
		buf.append(name);
		buf.append(">");
	}

	// Sorts the names in a list
	private void sortNames(StringArray names)
	{
		TextBuffer2 buf1 = new TextBuffer2();
		TextBuffer2 buf2 = new TextBuffer2();

		// Bubble sort by TextBuffer2.compare; quadratic, which suits short attribute lists.
		for (int iter1 = 0; iter1 < names.size() - 1; ++iter1)
		{
			for (int iter2 = 0; iter2 < names.size() - iter1 - 1; ++iter2)
			{
				buf1.setText(names.get(iter2));
				buf2.setText(names.get(iter2 + 1));

				if (TextBuffer2.compare(buf1.getText(), buf2.getText()) > 0)
				{
					// Switch the two items
					names.set(iter2, buf2.getText());
					names.set(iter2 + 1, buf1.getText());
				}
			}
		}
	}

	// Sorts the attribute names
	private void sortAttributes(StringArray names)
	{
		TextBuffer2 buf1 = new TextBuffer2();
		TextBuffer2 buf2 = new TextBuffer2();
		TextBuffer2 buf3 = new TextBuffer2();
		TextBuffer2 buf4 = new TextBuffer2();
		TextBuffer2 buf5 = new TextBuffer2();
		TextBuffer2 buf6 = new TextBuffer2();

		for (int iter1 = 0; iter1 < names.size() - 1; ++iter1)
		{
			for (int iter2 = 0; iter2 < names.size() - iter1 - 1; ++iter2)
			{
				buf5.setText(names.get(iter2));
				buf6.setText(names.get(iter2 + 1));

				splitQName(buf5.getText(), buf1, buf2);
				splitQName(buf6.getText(), buf3, buf4);

				// Plain bubble sort with up to two swap checks per pair; the second check uses the
				// pair as it stood before the first swap.
				if (((!buf1.equalsText("") && buf3.equalsText("")) || (buf1.equalsText("") &&
					buf3.equalsText("") && (TextBuffer2.compare(buf2.getText(), buf4.getText()) > 0))))
				{
					// Switch the two items
					names.set(iter2, buf6.getText());
					names.set(iter2 + 1, buf5.getText());
				}

				// Check for namespaces
				if (!buf1.equalsText("") && !buf3.equalsText(""))
				{
					buf1.setText(namespaceUri(join("xmlns:", buf1.getText()), true));
					buf3.setText(namespaceUri(join("xmlns:", buf3.getText()), true));

					if (TextBuffer2.compare(buf1.getText(), buf3.getText()) > 0 ||
						(TextBuffer2.compare(buf1.getText(), buf3.getText()) == 0 &&
						(TextBuffer2.compare(buf2.getText(), buf4.getText()) > 0)))
					{
						// Switch the two items
						names.set(iter2, buf6.getText());
						names.set(iter2 + 1, buf5.getText());
					}
				}
			}
		}
	}

	// Canonicalize a value and append it to a buffer
	private void writeEscapedValue(String value, TextBuffer2 buf1)
	{
		TextBuffer2 buf2 = new TextBuffer2();
		TextBuffer2 buf3 = new TextBuffer2();

		// buf1 is cleared first, so the caller gets only this value and a single buffer can be
		// reused across calls.
		buf1.clear();

		// Start the character loop
		buf2.setText(value);

		decodeEntities(buf2.getText(), buf3);

		String value2 = buf3.getText();

		for (int iter = 0; iter < length(value2); ++iter)
		{
			char ch = value2.charAt(iter);

			if (ch == '"')
				buf1.append("&quot;");
			else if (isControlChar(ch))
				appendCharRef(buf1, ch);
			else
				buf1.append(ch);
		}
	}

	// Prunes the namespaces to be written out
	private void pruneNamespaces(StringArray names)
	{
		NamespaceScope scope = currentScope();

		// Outside canonical mode a boundary scope redeclares every in-scope prefix it lacks, then
		// undefined or redundant declarations are blanked.
		if (!isCanonical())
		{
			if (scope.isBoundary())
			{
				// Go through all the prefixes currently
				//   defined
				StringArray names2 = new StringArray();

				collectNamespaces(names2);

				// Walk through the current namespace scope
				for (int iter = 0; iter < names2.size(); ++iter)
				{
					String name = names2.get(iter);

					// Only need to propagate if the name
					//   does not already exist
					if (!scope.lookupNamespace(name, new TextBuffer2()))
					{
						scope.setNamespace(name, namespaceUri(name, false));

						names.add(name);
					}
				}
			}

			// Remove any namespace declarations that are
			//   undefined or already declared
			TextBuffer2 buf1 = new TextBuffer2();

			for (int iter = 0; iter < names.size(); ++iter)
			{
				String name = names.get(iter);

				if (!scope.lookupNamespace(name, buf1) || isRedundantNamespace(name, buf1.getText()))
					names.set(iter , "");
			}

			// We're done
			return;
		}

		// Retrieve the canonical namespace frame
		NamespaceFrame frame = findFrame(depth);

		// If there isn't any defined frame yet, remove
		//   the namespace declarations
		if (frame == null)
			names.clear();
		// Otherwise take the prefixes of the frame
		else
			frame.getPrefixes(names);

		// If there are any prefixes defined in this element,
		//   we need to treat them differently
		if (prefixes.size() <= 0)
			return;

		TextBuffer2 buf1 = new TextBuffer2();
		TextBuffer2 buf2 = new TextBuffer2();
		StringArray names2 = new StringArray();

		collectNamespaces(names2);

		StringArray removedIndexes = new StringArray();

		// Prefixes from writeTag that resolve to a URI are declared here and removed from the
		// pending list so they are not declared again lower down.
		for (int iter = 0; iter < prefixes.size(); ++iter)
		{
			// Retrieve the current URI for the prefix
			buf2.setText("xmlns:");
			buf2.append(prefixes.get(iter));

			buf1.clear();

			scope.lookupNamespace(buf2.getText(), buf1);

			// If the URI is empty, fall back to the in-scope
			//   declaration of the prefix
			if (buf1.length() <= 0)
			{
				if (names2.indexOf(buf2.getText()) != -1)
					buf1.setText(namespaceUri(buf2.getText(), false));
			}

			// If a URI was found, declare the prefix
			if (buf1.length() > 0)
			{
				// Add it to the list of declared namespaces
				if (names.indexOf(buf2.getText()) < 0)
					names.add(buf2.getText());

				// Remove the prefix from the list,
				//   we don't want to reuse it
				removedIndexes.addInt(iter);

				// Add it to the frame, creating one for this depth
				//   in document order if the first pass removed it
				if (isCanonical())
				{
					if (frame == null)
					{
						int index = 0;

						while (index < frames.size() && ((NamespaceFrame) frames.get(index)).getDepth() < depth)
							++index;

						frame = new NamespaceFrame();
						frame.setDepth(depth);
						frame.setScope(scope);
						frames.insertElementAt(frame, index);
					}

					frame.addPrefix(buf2.getText());

					// Make sure it gets removed from
					//   the entire hierarchy
					updateNamespaceFrames(buf2.getText(), buf1.getText());
				}
			}
		}

		// If we have found any removed indexes
		if (removedIndexes.size() > 0)
		{
			// Surviving prefixes are copied out and back in to keep their order, since removing by
			// index while iterating would shift positions.
			StringArray copy = new StringArray();

			for (int iter = 0; iter < prefixes.size(); ++iter)
			{
				boolean found = false;

				for (int iter2 = 0; iter2 < removedIndexes.size(); ++iter2)
				{
					if (removedIndexes.getInt(iter2) == iter)
					{
						found = true;
						break;
					}
				}

				if (!found)
					copy.add(prefixes.get(iter));
			}

			prefixes.clear();

			for (int iter = 0; iter < copy.size(); ++iter)
				prefixes.add(copy.get(iter));
		}
	}

	// Decodes a character reference
	private int decodeCharReference(String text, int offset,
		TextBuffer2 buf1)
	{
		// Only &apos; and &quot; are named entities that get decoded; &amp;, &lt; and &gt; stay as
		// written.
		if (offset + 5 < length(text) &&
			textEquals(substring(text, offset, offset + 6), "&apos;"))
		{
			buf1.setText("'");

			return offset + 6;
		}

		if (offset + 5 < length(text) &&
			textEquals(substring(text, offset, offset + 6), "&quot;"))
		{
			buf1.setText("\"");

			return offset + 6;
		}


		// At least four characters must remain from offset, so "&#;" at the very end is left
		// undecoded.
		if (offset + 3 >= length(text))
			return -1;

		// Hexadecimal reference
		if (textEquals(substring(text, offset, offset + 3), "&#x"))
		{
			int endIndex = indexOf(text, ";", offset + 3);

			if (endIndex < 0)
				return -1;

			int total = 0;

			for (int iter = offset + 3; iter < endIndex; ++iter)
			{
				char ch = text.charAt(iter);

				if (ch >= '0' && ch <= '9')
					total = (total * 16) + (ch - '0');
				else if (ch >= 'a' && ch <= 'f')
					total = (total * 16) + (ch - 'a' + 10);
				else if (ch >= 'A' && ch <= 'F')
					total = (total * 16) + (ch - 'A' + 10);
				else
					return -1;
			}

			// Only references up to 0xFF decode; "&#x100;" or "&#256;" stay literal text. An empty
			// digit run such as "&#;" decodes to character 0.
			if (total > 0xFF)
				return -1;

			buf1.clear();
			buf1.append((char) total);

			return endIndex + 1;
		}
		// Numeric reference
		else if (textEquals(substring(text, offset, offset + 2), "&#"))
		{
			int endIndex = indexOf(text, ";", offset + 2);

			if (endIndex < 0)
				return -1;

			int total = 0;

			for (int iter = offset + 2; iter < endIndex; ++iter)
			{
				char ch = text.charAt(iter);

				if (ch >= '0' && ch <= '9')
					total = (total * 10) + (ch - '0');
				else
					return -1;
			}

			if (total > 0xFF)
				return -1;

			buf1.clear();
			buf1.append((char) total);

			return endIndex + 1;
		}

		return -1;
	}

	// Decodes the entity references
	private void decodeEntities(String text, TextBuffer2 buf1)
	{
		// Replace the ampersand character
		int indexVal;
		TextBuffer2 buf2 = new TextBuffer2();

		// Each pass consumes at least the '&' itself, so the loop always ends. An undecodable '&'
		// is kept and scanning resumes after it.
		while (true)
		{
			// Retrieve the next ampersand index
			indexVal = indexOf(text, "&", 0);

			if (indexVal < 0)
				break;

			// We have found an index, copy the text up to
			//   but not including the found index
			buf1.append(substring(text, 0, indexVal));

			// Now try to decode the character reference
			//   from the found index
			int newIndex = decodeCharReference(text, indexVal, buf2);

			// If we have an invalid character reference,
			//   we'll just write out the ampersand and continue
			if (newIndex < 0)
			{
				buf1.append("&");

				text = substringFrom(text, indexVal + 1);
			}
			// Otherwise, add the decoded entity into the
			//   overall buffer and truncate the text
			else
			{
				buf1.append(buf2.getText());

				text = substringFrom(text, newIndex);
			}
		}

		// Save the remaining string into the destination buffer
		buf1.append(text);
	}

	// Appends a character to a buffer using a character reference
	private void appendCharRef(TextBuffer2 buf1, char ch)
	{
		// Write out the initial ampersand and character
		buf1.append("&#x");

		// Create the overall hexadecimal representation
		StringArray hexStack = new StringArray();
		String[] digits = {"0", "1", "2", "3", "4", "5", "6",
			"7", "8", "9", "A", "B", "C", "D", "E", "F"};
		// Only the low byte is written, and zero yields no digits: 0x09 gives "&#x9;" and 0x00
		// gives "&#x;".
		int total = (int) (ch) & 0xFF;

		while (total > 0)
		{
			int index = (total % 16);
			total /= 16;
			hexStack.add(digits[index]);
		}

		// Now reverse the list and write it out
		for (int iter = hexStack.size() - 1; iter >= 0; --iter)
			buf1.append(hexStack.get(iter));

		// Write out the semicolon
		buf1.append(";");
	}

	// Writes out the start tag
	private void writeStartTag(String name, StringArray newNames,
		StringArray values, StringArray uris, StringArray uriValues,
		TextBuffer2 buf1)
	{
		// Write out the start tag name
		buf1.append("<");
		buf1.append(name);

		// Write out the namespace declarations
		for (int iter = 0; iter < newNames.size(); ++iter)
		{
			if (!textEquals(newNames.get(iter), ""))
			{
				buf1.append(" ");
				buf1.append(newNames.get(iter));

				buf1.append("=\"");
				buf1.append(uris.get(iter));
				buf1.append("\"");
			}
		}

		// Write out the attributes and their values
		for (int iter = 0; iter < values.size(); ++iter)
		{
			buf1.append(" ");
			buf1.append(values.get(iter));

			buf1.append("=\"");
			buf1.append(uriValues.get(iter));
			buf1.append("\"");
		}

		// Close the start tag
		buf1.append(">");
	}

	// Determines whether a character is a restricted control character
	private boolean isControlChar(char ch)
	{
		// The full character value is tested, so a character such as U+010A is not a control
		// character.
		int total = (int) (ch);

		return total == 0x7F || (total >= 0x00 && total <= 0x1F);
	}

	// Determines whether a namespace definition is redundant
	private boolean isRedundantNamespace(String name, String uriName)
	{
		// A boundary scope never has redundant declarations
		if (currentScope().isBoundary())
			return false;

		TextBuffer2 buf1 = new TextBuffer2();

		// Now we need to check for an existing prefix
		//   definition
		boolean foundBoundary = false;

		// Starts at the parent scope and stops after the first boundary scope; the nearest
		// declaration decides redundancy.
		for (int iter = scopeCount() - 2; iter >= 0 &&
			!foundBoundary; --iter)
		{
			NamespaceScope scope = scopeAt(iter);

			if (scope.isBoundary())
				foundBoundary = true;

			if (scope.lookupNamespace(name, buf1))
				return buf1.equalsText(uriName);
		}

		// An empty URI without an earlier declaration
		//   is redundant
		if (length(uriName) == 0)
			return true;

		return false;
	}

	// Determines whether we're in canonical mode
	private boolean isCanonical()
	{
		return (mode == 3 || mode == 2);
	}

	// Finds a namespace frame on the collection
	private NamespaceFrame findFrame(int depth2)
	{
		// Look for the frame with a declaration depth
		//   equivalent to the requested depth
		for (int iter = frames.size() - 1; iter >= 0; --iter)
		{
			NamespaceFrame frame = (NamespaceFrame) frames.get(iter);

			if (frame.getDepth() == depth2)
				return frame;
		}

		return null;
	}

	// Updates the frames to have any prior prefix declarations
	//   removed
	private void updateNamespaceFrames(String prefix, String uriName)
	{
		// Walk through all the frames, removing all prefix
		//   declarations beneath the found one
		boolean foundPrefix = false;

		// Walk forward through all the frames
		for (int iter = 0; iter < frames.size(); ++iter)
		{
			NamespaceFrame frame = (NamespaceFrame) frames.get(iter);

			// Once we find the start frame, start removing
			//   any future prefix declarations
			if (!foundPrefix)
			{
				if (frame.hasPrefix(prefix))
					foundPrefix = true;
			}
			else
			{
				TextBuffer2 buf = new TextBuffer2();

				frame.lookupPrefix(prefix, buf);

				// If we have a redeclaration, we can
				//   safely remove it
				if (buf.length() <= 0 || buf.equalsText(uriName))
					frame.removePrefix(prefix);
			}
		}

		// Walk backwards through all the frames, removing
		//   any that are unused
		for (int iter = frames.size() - 1; iter >= 0; --iter)
		{
			NamespaceFrame frame = (NamespaceFrame) frames.get(iter);

			if (frame.getPrefixCount() == 0)
				frames.removeElementAt(iter);
		}
	}

	// Removes the frame
	private void removeFrame(NamespaceFrame frame)
	{
		// Walk backward through all the frames
		for (int iter = frames.size() - 1; iter >= 0; --iter)
		{
			// If we have located the exact item in memory
			if ((NamespaceFrame) frames.get(iter) == frame)
			{
				frames.removeElementAt(iter);

				break;
			}
		}
	}

	// Keeps the frame hierarchy in order
	private void manageFrame(int type)
	{
		// Handle frame start
		if (type == 1)
		{
			// Add a blank frame to the overall collection
			StringArray prefixes = new StringArray();

			NamespaceFrame frame = new NamespaceFrame();

			frames.add(frame);

			// Find the relevant namespace frame and register
			//   any prefixes that need to be pushed down
			frame = (NamespaceFrame) frames.lastElement();

			NamespaceScope scope = currentScope();

			scope.setDepth(depth);
			frame.setDepth(depth);

			collectPrefixes(scope, prefixes);

			for (int iter = 0; iter < prefixes.size(); ++iter)
			{
				// If this prefix already exists in the
				//   parent frame, we'll not redeclare it
				if (!isRedundantAttribute(prefixes.get(iter)))
					frame.addPrefix(prefixes.get(iter));
			}

			// Register all the new prefixes coming in for the
			//   current element
			if (this.prefixes.size() > 0)
			{
				StringArray names = new StringArray();

				scope.getNamespaceNames(names);

				for (int iter = 0; iter < names.size(); ++iter)
				{
					TextBuffer2 buf1 = new TextBuffer2();

					buf1.setText(names.get(iter));

					// Reduces "xmlns:p" to "p" and "xmlns" to "" to compare with the prefixes
					// given to writeTag.
					if (buf1.startsWith("xmlns"))
					{
						buf1.setText(substringFrom(buf1.getText(), 5));

						if (buf1.startsWith(":"))
							buf1.setText(substringFrom(buf1.getText(), 1));
					}

					if (this.prefixes.indexOf(buf1.getText()) != -1)
						frame.addPrefix(names.get(iter));
				}
			}

			frame.setScope(scope);
		}
		// Handle frame end
		else if (type == 2)
		{
			// Find the correct frame for the given depth
			NamespaceFrame frame = findFrame(currentScope().getDepth());

			// If the frame is no longer being utilized, then we
			//   can remove it from the collection
			if (frame.getPrefixCount() == 0)
				removeFrame(frame);
		}
	}

	// Collects the prefixes used in a scope
	private void collectPrefixes(NamespaceScope scope, StringArray prefixes)
	{
		TextBuffer2 buf1 = new TextBuffer2();
		TextBuffer2 buf2 = new TextBuffer2();
		StringArray names = new StringArray();

		prefixes.clear();

		int index = -1;

		scope.getAttributeNames(names);

		for (int iter = 0; iter < names.size(); ++iter)
		{
			buf2.setText("xmlns");

			buf1.setText(names.get(iter));

			if ((index = buf1.indexOf(":")) > 0)
			{
				buf1.keepRange(0, index);

				buf2.append(":");
				buf2.append(buf1.getText());

				if (prefixes.indexOf(buf2.getText()) < 0)
					prefixes.add(buf2.getText());
			}
		}

		// The element's own prefix is always included, and an unprefixed element adds the default
		// "xmlns".
		buf2.setText("xmlns");

		buf1.setText(scope.getName());

		if ((index = buf1.indexOf(":")) > 0)
		{
			buf1.keepRange(0, index);

			buf2.append(":");
			buf2.append(buf1.getText());
		}

		if (prefixes.indexOf(buf2.getText()) < 0)
			prefixes.add(buf2.getText());
	}

	// Determines whether a prefix is already declared with
	//   the same namespace
	private boolean isRedundantAttribute(String prefix)
	{
		TextBuffer2 buf = new TextBuffer2();

		// Set the index to start looking through the
		//   regular namespaces
		int startIndex = scopeCount() - 2;

		// Run through all the enclosing scopes
		for (int iter = startIndex; iter >= 0; --iter)
		{
			// Retrieve the next scope
			NamespaceScope scope = scopeAt(iter);

			// Retrieve the relevant frame
			NamespaceFrame frame = findFrame(scope.getDepth());

			if (frame != null)
			{
				if (frame.hasPrefix(prefix))
				{
					String name = namespaceUriAt(prefix, iter);

					buf.setText(name);

					return buf.equalsText(namespaceUri(prefix, true));
				}
			}
		}

		// A prefix bound to the empty URI, with no earlier frame declaring it, counts as
		// redundant.
		if (textMatches("", namespaceUri(prefix, true)))
			return true;

		return false;
	}

	// Handles a single XML event
	@Override
	protected void handleEvent(int type, String text,
		String prefix, String name, String uriName)
	{
		// Depth rises on every start event but nothing here lowers it, so frames are matched by
		// the depth at which each start tag was seen.
		if (type == 1)
			++depth;

		// In canonical mode the first pass (state 0) only builds namespace frames and writes
		// nothing; output happens on the reparse after toggleState sets state 1.
		if (isCanonical() && state == 0)
			manageFrame(type);
		else if (type == 1)
		{
			StringArray names = new StringArray();
			StringArray values = new StringArray();
			StringArray uris = new StringArray();
			StringArray uriValues = new StringArray();
			TextBuffer2 buf1 = new TextBuffer2();

			buildAttributeLists(names, values,
				uris, uriValues);

			writeStartTag(name, names, values,
				uris, uriValues, buf1);

			emit(type, buf1.getText());
		}
		else if (type == 2)
		{
			TextBuffer2 buf1 = new TextBuffer2();

			writeEndTag(uriName, buf1);

			emit(type, buf1.getText());
		}
		else if (type == 5)
		{
			TextBuffer2 buf1 = new TextBuffer2();

			buf1.setText(normalizePi(text));

			// Skip any xml declarations
			if (buf1.contains("xml version"))
				return;

			// Skip any empty PI blocks
			if (buf1.length() == 0)
				return;

			emit(type, buf1.getText());
		}
		else if (type == 3)
		{
			if (mode == 1 || mode == 3 ||
				mode == 5)
			{
				emit(type, text);
			}
		}
		else if (type == 0)
			emit(type, canonicalText(text));
		else if (type == 6)
			emit(type, formatAttribute(prefix, name, text));
		else if (type == 4 && emitCharacters)
			emit(type, canonicalText(text));
	}

	// Toggles the state
	@Override
	protected void toggleState()
	{
		// Toggle state for canonical processing
		if (isCanonical())
		{
			// Entering the second pass resets depth so frame depths recorded in the first pass
			// line up with the same elements when the input is reparsed.
			if (state == 0)
			{
				state = 1;
				depth = 0;

				resetParser();
				reparse();
			}
			else
			{
				// Frames are dropped only when leaving the second pass, so they must survive the
				// reparse they were built for.
				state = 0;
				depth = 0;
				frames.clear();

				// Initiate the default toggle
				super.toggleState();
			}
		}
		// Run the default toggle
		else
			super.toggleState();
	}

	// Emit an XML event
	@Override
	protected void emit(int type, String value)
	{
		// Top-level instructions and comments go on their own line: a newline before one if
		// anything was written earlier, and a newline owed before the next non-empty output.
		if ((type == 5 || type == 3) &&
			scopeCount() == 0)
		{
			if (hasContent)
				output("\n");
			output(value);
			pendingNewline = true;
		}
		else
		{
			if (pendingNewline && length(value) > 0)
			{
				output("\n");
				pendingNewline = false;
			}

			// Send the event along
			output(value);
		}

		// Empty values never count as content, so a whitespace-only top-level text does not add a
		// leading newline.
		if (!hasContent && length(value) > 0)
			hasContent = true;
	}

	/**
	 * mode 2 and 3 count as canonical; handleEvent emits comments (type 3) only in modes 1, 3 and
	 * 5.
	 */
	private int mode, depth, state;

	private Vector frames = new Vector(); // NamespaceFrames
	private boolean pendingNewline, hasContent, emitCharacters,
		normalizeNewlines;

	private StringArray prefixes = new StringArray();
}
