package unnamed;

/**
 * A text processor outputting text line by line
 */
public class LineSink implements ActionSink
{
	private StringBuilder	_dest;
	
	LineSink(StringBuilder dest)
	{
		_dest = dest;
	}
	
	public void close()
	{
		// Nothing
	}
	
	public void write(CharSequence text)
	{
		// Every written text becomes one line, ending in a newline.
		_dest.append(text);
		_dest.append('\n');
	}
}
