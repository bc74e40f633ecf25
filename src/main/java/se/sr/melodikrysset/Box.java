/*
 * One square of the crossword grid, holding the letter the player typed, the answer letter, a clue
 * number and the frill types that Crossword assigns. equals and hashCode use the number, both
 * direction flags, the entry and the solution, but not the two item types.
 */
package se.sr.melodikrysset;

public class Box {
	/**
	 * A space means the square is empty: Crossword's isCompleted and deleteLetter test for it.
	 */
	private char entry = ' ';

	/**
	 * Holds a Crossword.Frill type constant, or 0 when the square has no frill.
	 */
	public int itemType = 0;

	/**
	 * Crossword sets this only to a negative SPILL value, on the square a small line runs into.
	 */
	public int itemType2 = 0;

	public boolean across;
	public boolean down;
	public int number;
	private char solution;

	public Box() {
		super();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (getClass() != o.getClass())
			return false;
		Box other = (Box) o;
		// Autoboxed Boolean values come from Boolean.valueOf's two cached instances, so the
		// reference comparison with != matches a value comparison.
		if (isAcross() != other.isAcross())
			return false;
		if (getNumber() != other.getNumber())
			return false;
		if (isDown() != other.isDown())
			return false;
		if (getEntry() != other.getEntry())
			return false;
		if (getSolution() != other.getSolution())
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// The same fields as equals.
		int result = number;
		result = 31 * result + (across ? 1 : 0);
		result = 31 * result + (down ? 1 : 0);
		result = 31 * result + entry;
		return 31 * result + solution;
	}

	public char getEntry() {
		return entry;
	}

	public char getSolution() {
		return solution;
	}

	public Boolean isAcross() {
		return across;
	}

	public Boolean isDown() {
		return down;
	}

	public int getNumber() {
		return number;
	}

	public void setSolution(char solution) {
		// itemType must be set before the solution; on the line types the solution keeps its
		// default.
		if (itemType == Crossword.Frill.TYPE_LINE1 || itemType == Crossword.Frill.TYPE_LINE2) {
			// Line boxes hold no letter
		} else {
			this.solution = solution;
		}
	}

	public void setEntry(char entry) {
		this.entry = entry;
	}

	@Override
	public String toString() {
		// Number, then solution, then a space: number 3 with solution 'A' gives "3A ".
		return getNumber()+"" + getSolution() + " ";
	}

}
