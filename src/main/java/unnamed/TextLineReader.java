package unnamed;

import java.io.IOException;

public class TextLineReader implements ActionSource
{
	/** Source text */
	private CharSequence	text;
	
	/** Current position in the source text */
	private int pos;
	
	/** Maximum position in the source text */
	private int limit;
	
	/** Structure used by read() to return a line */
	private LineSpan line;
	
	/** Flag indicating brackets lines should be skipped */
	private boolean skipBrackets;
	
	/**
	 * Returns true if the supplied line is a bracket line
	 */
	public static boolean isBracketLine(LineSpan line)
	{
		// Leading spaces and tabs are skipped, so "  [a]  " counts. "[]" does not, because at
		// least one character must sit between the brackets.
		int i = line.start;
		// Find start of text
		for (; i < line.end; ++i)
		{
			char	c = line.text.charAt(i);
			if (c != ' ' && c != '\t')
			{
				break;
			}
		}
		// Check if first character is a bracket
		if (i != line.end && line.text.charAt(i) == '[')
		{
			int j = line.end;
			// Find end of text
			for (i = i + 1; j > i; )
			{
				--j;
				char	c = line.text.charAt(j);
				if (c != ' ' && c != '\t')
				{
					break;
				}
			}
			// Check if last character is a bracket
			if (j != i && line.text.charAt(j) == ']')
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Creates a parser to return lines from the provided text
	 * @param text Text to parse
	 * @param start Start position
	 * @param end End position (maximum)
	 */
	TextLineReader(CharSequence text, int start, int end)
	{
		this.text = text;
		pos = start;
		limit = end;
		line = new LineSpan();
		line.text = this.text;
		skipBrackets = false;
	}
	
	/**
	 * Returns the next line as a LineSpan object, or null if there are no more lines
	 */
	public LineSpan read() throws IOException
	{
		// Find next line start
		find_line:
		while (pos < limit)
		{
			int s = pos;
			// Search for line terminator
			search_end:
			{
				int i = s;
				while (i < limit)
				{
					switch (text.charAt(i))
					{
						case '\r':
						{
							line.start = s;
							line.end = i;
							// "\r\n" is consumed as one terminator; a lone "\r" also ends a line.
							if (i + 1 < limit && text.charAt(i + 1) == '\n')
							{
								pos = i + 2;
							}
							else
							{
								pos = i + 1;
							}
						}
						break search_end;
						
						case '\n':
						{
							line.start = s;
							line.end = i;
							pos = i + 1;
						}
						break search_end;
					}
					++i;
				}
				line.start = s;
				line.end = i;
				pos = i;
				// Last line without terminator
				if (line.start < line.end)
				{
					if (skipBrackets && isBracketLine(line))
					{
						// Rewinding and clearing the flag make the next read return this bracket line.
						pos = line.start;
						skipBrackets = false;
						return null;
					}
					return line;
				}
				// Empty lines are skipped.
				continue find_line;
			}
			// Check line not empty
			if (line.start < line.end)
			{
				if (skipBrackets && isBracketLine(line))
				{
					// Rewinding and clearing the flag make the next read return this bracket line.
					pos = line.start;
					skipBrackets = false;
					return null;
				}
				return line;
			}
		}
		return null;
	}
	
	/**
	 * No-op
	 */
	public void close()
	{
		// Nothing
	}

	public void setSkipBrackets(boolean skip)
	{
		skipBrackets = skip;
	}
}
