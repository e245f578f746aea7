package unnamed;

/**
 * Structure representing a key-value pair in a map
 */
public class KeyValue implements Comparable
{
	/** Key string */
	public String	key;
	
	/** Value string */
	public String	value;
	
	/** Linked object */
	KeyValue		next;
	
	int				order;
	
	KeyValue()
	{
	}
	
	KeyValue(String key, String value)
	{		
		this.key = key;
		this.value = value;
	}
	
	/**
	 * Compares the key of this object with the key of another object
	 */
	public int compareKey(KeyValue o)
	{
		// Orders by key only; a null key throws NullPointerException.
		return this.key.compareTo(o.key);
	}
	
	public int compareTo(Object o)
	{
		// Any object other than a KeyValue throws ClassCastException.
		return compareKey((KeyValue)o);
	}
}
