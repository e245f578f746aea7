/*
 * Plain record of three characters, an index, a rank and an enabled flag; the constructors only
 * assign fields.
 */
package unnamed;

public class CharRule {
	public char first;
	public char second;
	public char third;
	public int index;
	public int rank;
	public boolean enabled;

	CharRule() {
	}

	CharRule(char fst, char scd, char thd, int ndx, int rnk, boolean enb) {
		first = fst;
		second = scd;
		third = thd;
		index = ndx;
		rank = rnk;
		enabled = enb;
	}
}
