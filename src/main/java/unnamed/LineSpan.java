package unnamed;

/**
 * Structure representing one line of text
 */
public class LineSpan
{
	/** Source text this line is derived from */
	CharSequence	text;
	
	/** Start and end positions of the line in the source text */
	int				start, end;
}
