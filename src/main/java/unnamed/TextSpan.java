package unnamed;

import android.graphics.Rect;

/**
 * A span of text.
 */
public class TextSpan
{
	/** TextToken shown in this span */
	TextToken		owner;
	
	/** Text content */
	StringBuilder	text;
	
	/** Bounding rectangle */
	Rect			bounds;

	int				startD;

	int				startC;

	int				startB;

	int kind;

    /**
     * Scale to be applied when rendering
     */
	float scale;
	
	int startE;
	
	int spanF;
	
	TextSpan()
	{
		text = new StringBuilder(24);
		bounds = new Rect();
	}
	
	/**
	 * Prepare the span to be reused
	 */
	void reset(int idx)
	{
		// The StringBuilder and Rect are kept and cleared for reuse. scale returns to 1 and spanF
		// takes the given index.
		owner = null;
		text.setLength(0);
		startD = startC = startB = kind = 0;
		bounds.top = bounds.left = bounds.bottom = bounds.right = 0;
		scale = 1.0f;
		startE = 0;
		spanF = idx;
	}
}
