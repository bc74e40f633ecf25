/*
 * Builds a 10-by-9 grid of Box objects from a definition (a string of blocked squares, a string of
 * numbered squares and a list of frills), then tracks one highlighted square and a direction,
 * across or down, for entering letters. The movement calls step over blocked squares and line
 * squares, and they return the word that was current before the change, so a caller can redraw it.
 * A word's extent is found by scanning outward from the highlighted square until a blocked square,
 * a line square or the grid edge. Advancing after a letter is handed to a CursorMovement strategy.
 * Entries are read and written as a 90-character row-major string.
 */
package se.sr.melodikrysset;

import java.util.ArrayList;

public class Crossword {

	/**
	 * Indexed [x][y], with x as column 0..9 and y as row 0..8; null marks a blocked square.
	 */
	private Box[][] boxes;

	/**
	 * Only stored and returned here; nothing in this class reads it to change behaviour.
	 */
	private Boolean showErrors = false;

	/**
	 * Definition strings are read row-major at index y * X_SIZE + x, so they need at least 90
	 * characters.
	 */
	private final int X_SIZE = 10;
	private final int Y_SIZE = 9;
	/**
	 * Decides where the cursor goes after playLetter and deleteLetter; this class never reassigns
	 * it.
	 */
	private CursorMovement cursorMovement = CursorMovement.FOLLOW_LINE;


	/**
	 * In boxes a '1' marks a blocked square; in numbers a '1' marks a square that starts a
	 * numbered word.
	 */
	public static class CrossDefinition {
		String boxes;
		String numbers;
		ArrayList<Frill> items;


		public CrossDefinition(String boxes, String numbers, ArrayList<Frill> items) {
			this.boxes = boxes;
			this.numbers = numbers;
			this.items = items;
		}
	}

	/**
	 * A decoration placed at grid cell (x, y); type is one of the constants below, and each SPILL
	 * value is the negative of its small-line type.
	 */
	public static class Frill {
		int x;
		int y;

		int type;

		public Frill(int x, int y, int type) {
			this.x = x;
			this.y = y;
			this.type = type;
		}

		public final static int TYPE_DOWNRIGHT = 1;
		public final static int TYPE_RIGHTDOWN = 2;
		public final static int TYPE_LINE1 = 3;
		public final static int TYPE_LINE2 = 4;
		public final static int TYPE_SMALLLINE1 = 5;
		public final static int TYPE_SMALLLINE1SPILL = -5;
		public final static int TYPE_SMALLLINE2 = 6;
		public final static int TYPE_SMALLLINE2SPILL = -6;
		public final static int TYPE_DOUBLEDOWNRIGHT = 7;
		public final static int TYPE_DOUBLERIGHTDOWN = 8;

	}


	public Crossword(CrossDefinition crossDef, String entryString) {

		// The answer string is only stored here; letters reach the boxes only through setSolution.
		crossdef = crossDef;
		solution = entryString;

		boxes = new Box[X_SIZE][Y_SIZE];
		// Line boxes are always playable squares
		StringBuilder crossBoxes = new StringBuilder(crossdef.boxes);
		// For each line frill, writes '0' into the definition at index frill.y * 10 + frill.x (a
		// frill at (2,3) changes index 32), and then stores the result back in the passed
		// CrossDefinition.
		for (int i = 0; i < crossdef.items.size(); i++) {
			Frill frill = crossdef.items.get(i);
			if (frill.type == Frill.TYPE_LINE1 || frill.type == Frill.TYPE_LINE2)
				crossBoxes.setCharAt(frill.y * X_SIZE + frill.x, '0');
		}
		crossdef.boxes = crossBoxes.toString();

		// A definition shorter than 90 characters leaves every grid cell null.
		if (crossdef != null && crossdef.boxes != null && crossdef.boxes.length() >= X_SIZE * Y_SIZE) {

			int wordCount = 0;
			for (int y = 0; y < Y_SIZE; y++) {
				for (int x = 0; x < X_SIZE; x++) {
					int p = y * X_SIZE + x;
					if (crossdef.boxes.substring(p, p + 1).equals("1")) {

						boxes[x][y] = null;
					} else {

						Box b = new Box();
						// Numbers are handed out in row-major order, so the first numbered square
						// met gets 1, the next 2, and so on.
						if (crossdef.numbers.substring(p, p + 1).equals("1")) {
							wordCount++;
							// The first numbered square becomes the starting highlight, and it
							// also picks the starting direction: at column 9, or with a blocked
							// square to its right, direction becomes down.
							if (wordCount == 1) {
								// Check if the first word is down or across
								if (x == X_SIZE - 1 || crossdef.boxes.substring(p + 1, p + 2).equals("1")) {
									across = false;
								}
								highlightLetter = new Position(x, y);
							}
							b.number = wordCount;
							// Every numbered square is flagged both across and down, whichever
							// words actually start there.
							b.across = true;
							b.down = true;
						}
						boxes[x][y] = b;
					}
				}
			}

			// Frills are applied once every box exists; a frill on a blocked cell sets nothing
			// there.
			for (int i = 0; i < crossdef.items.size(); i++) {
				Frill frill = crossdef.items.get(i);
				if (boxes[frill.x][frill.y] != null) {
					boxes[frill.x][frill.y].itemType = frill.type;
				}
				// A small line also marks a neighbour: SMALLLINE1 marks the square to its right,
				// SMALLLINE2 the one below; at x = 9 or y = 8 that neighbour index is outside the
				// array and the exception ends this frill's handling.
				try {
					if (frill.type == Frill.TYPE_SMALLLINE1 && boxes[frill.x + 1][frill.y] != null) {
						boxes[frill.x + 1][frill.y].itemType2 = Frill.TYPE_SMALLLINE1SPILL;
					}

					if (frill.type == Frill.TYPE_SMALLLINE2 && boxes[frill.x][frill.y + 1] != null) {
						boxes[frill.x][frill.y + 1].itemType2 = Frill.TYPE_SMALLLINE2SPILL;
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					// Just ignore
				}
			}
		}
	}

	/**
	 * Reads entryString row-major and needs at least 90 characters, or substring throws; '_' and
	 * blocked squares are skipped. It must run after the constructor has set item types, so that
	 * line squares keep their default solution.
	 */
	public void setSolution(String entryString) {

		for (int y = 0; y < Y_SIZE; y++) {
			for (int x = 0; x < X_SIZE; x++) {
				int p = y * X_SIZE + x;
				String sol = entryString.substring(p, p + 1);
				if (!sol.equals("_")) {
					Box b = boxes[x][y];
					if (b != null)
						b.setSolution(sol.toCharArray()[0]);
				}
			}
		}
	}

	/**
	 * Highlighted square.
	 */
	private Position highlightLetter;

	public Box[][] getBoxes() {
		return boxes;
	}

	public Position getHighlightLetter() {
		return highlightLetter;
	}

	public void setShowErrors(Boolean showErrors) {
		this.showErrors = showErrors;
	}

	public boolean isShowErrors() {
		return showErrors;
	}

	/**
	 * across is the column (x) and down is the row (y); toString of (3, 5) gives "[3 x 5]".
	 */
	public static class Position {
		public int down;
		public int across;

		protected Position() {
		}

		public Position(int across, int down) {
			super();
			this.down = down;
			this.across = across;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null)
				return false;
			if (o.getClass() == this.getClass()) {
				Position p = (Position) o;
				return p.down == this.down && p.across == this.across;
			}
			return false;
		}

		@Override
		public String toString() {
			return "[" + across + " x " + down + "]";
		}
	}

	public static class Word {
		public boolean across;
		public Position start;
		public int length;

		/**
		 * Tests whether (x, y) lies on this word's row or column inside its span: an across word
		 * starting at (2,4) with length 3 covers x 2..4 on row 4, so (4,4) is inside and (5,4) is
		 * not.
		 */
		public boolean checkInWord(int x, int y) {
			int checkCoord = across ? x : y;
			boolean isOnCorrectLine = across ? y == start.down : x == start.across;
			int wordCoord = across ? start.across : start.down;
			return isOnCorrectLine && (wordCoord <= checkCoord && wordCoord + length > checkCoord);
		}

		@Override
		public boolean equals(Object o) {
			if (o.getClass() != Word.class)
				return false;
			Word b = (Word) o;
			return b.start.equals(start) && b.across == across && b.length == length;
		}
	}

	/**
	 * Choosing the highlighted square again flips the direction. Any other square is taken only if
	 * it is inside the grid, not blocked and not a line square; otherwise the highlight stays put.
	 * The word returned is the one from before the call.
	 */
	public Word setHighlightLetter(Position highlight) {
		Word previousWord = getCurrentWord();
		if (highlight.equals(highlightLetter)) {
			toggleDirection();
		} else {
			if (boxes.length > highlight.across && highlight.across >= 0
					&& boxes[highlight.across].length > highlight.down && highlight.down >= 0
					&& boxes[highlight.across][highlight.down] != null
					&& boxes[highlight.across][highlight.down].itemType != Frill.TYPE_LINE1
					&& boxes[highlight.across][highlight.down].itemType != Frill.TYPE_LINE2
					)
				highlightLetter = highlight;
		}

		return previousWord;
	}

	/**
	 * Current entry direction, shared by the word lookup and the cursor strategies.
	 */
	private Boolean across = true;

	public Word toggleDirection() {
		Word previousWord = getCurrentWord();
		across = !across;
		return previousWord;
	}

	/**
	 * Steps one row down, and keeps recursing past blocked and line squares. If the very first
	 * step leaves the grid, the array access throws to the caller. If a later step leaves it, the
	 * catch returns the last in-grid position, which may be blocked, and setHighlightLetter then
	 * rejects it. From (3,5), with (3,6) blocked and (3,7) open, the result is (3,7).
	 */
	public Position moveDown(Position highlight) {
		Position newPos = new Position(highlight.across, highlight.down + 1);
		Box potentialBox = getBoxes()[newPos.across][newPos.down];
		if (potentialBox != null && !skipPopulatedBox(potentialBox)) {
			return newPos;
		}
		try {
			return moveDown(newPos);
		} catch (ArrayIndexOutOfBoundsException e) {
			return newPos;
		}
	}

	/**
	 * The catch covers a first step off the bottom edge, where moveDown(Position) throws.
	 */
	public Word moveDown() {
		Word previousWord = getCurrentWord();
		try {
			setHighlightLetter(moveDown(getHighlightLetter()));
		} catch (ArrayIndexOutOfBoundsException e) {
			// Bottom of the screen. Leave the cursor where it is.
		}
		return previousWord;
	}

	/**
	 * Same stepping as moveDown(Position), one column to the left; column -1 ends the search.
	 */
	public Position moveLeft(Position highlight) {
		Position newPos = new Position(highlight.across - 1, highlight.down);
		Box potentialBox = getBoxes()[newPos.across][newPos.down];
		if (potentialBox != null && !skipPopulatedBox(potentialBox)) {
			return newPos;
		}
		try {
			return moveLeft(newPos);
		} catch (ArrayIndexOutOfBoundsException e) {
			return newPos;
		}
	}

	public Word moveLeft() {
		Word previousWord = getCurrentWord();
		try {
			setHighlightLetter(moveLeft(getHighlightLetter()));
		} catch (ArrayIndexOutOfBoundsException e) {
			// Leftmost of the screen. Leave the cursor where it is.
		}
		return previousWord;
	}


	/**
	 * Same stepping as moveDown(Position), one row up; row -1 ends the search.
	 */
	public Position moveUp(Position highlight) {
		Position newPos = new Position(highlight.across, highlight.down - 1);

		Box potentialBox = getBoxes()[newPos.across][newPos.down];
		if (potentialBox != null && !skipPopulatedBox(potentialBox)) {
			return newPos;
		}
		try {
			return moveUp(newPos);
		} catch (ArrayIndexOutOfBoundsException e) {
			return newPos;
		}
	}

	public Word moveUp() {
		Word previousWord = getCurrentWord();
		try {
			setHighlightLetter(moveUp(getHighlightLetter()));
		} catch (ArrayIndexOutOfBoundsException e) {
			// Top of the screen. Leave the cursor where it is.
		}
		return previousWord;
	}

	public Word moveRight() {
		Word previousWord = getCurrentWord();
		try {
			setHighlightLetter(moveRight(getHighlightLetter()));
		} catch (ArrayIndexOutOfBoundsException e) {
			// Rightmost of the screen. Leave the cursor where it is.
		}
		return previousWord;
	}

	/**
	 * Same stepping as moveDown(Position), one column to the right; column 10 ends the search.
	 */
	public Position moveRight(Position highlight) {
		Position newPos = new Position(highlight.across + 1, highlight.down);
		Box potentialBox = getBoxes()[newPos.across][newPos.down];
		if (potentialBox != null && !skipPopulatedBox(potentialBox)) {
			return newPos;
		}
		try {
			return moveRight(newPos);
		} catch (ArrayIndexOutOfBoundsException e) {
			return newPos;
		}
	}

	/**
	 * True for line squares, which hold no letter, so the movement and word-range code step over
	 * them.
	 */
	public boolean skipPopulatedBox(Box potentialBox) {
		return potentialBox.itemType == Frill.TYPE_LINE1 || potentialBox.itemType == Frill.TYPE_LINE2;
	}

	/**
	 * On an empty square, the cursor first moves back through cursorMovement and the square it
	 * lands on is cleared, so erasing on an empty square removes the previous letter. The word
	 * returned is then the one from before that move.
	 */
	public Word deleteLetter() {
		if (highlightLetter == null) {
			return null;
		}
		Box box = boxes[highlightLetter.across][highlightLetter.down];

		Word previousWord = getCurrentWord();
		if (box.getEntry() == ' ') {
			previousWord = previousLetter();
			box = boxes[highlightLetter.across][highlightLetter.down];
		}
		box.setEntry(' ');

		return previousWord;
	}

	public Word previousLetter() {
		return cursorMovement.back(this);
	}


	/**
	 * Writes the letter, then lets cursorMovement advance, returning the word it reports.
	 */
	public Word playLetter(char value) {
		if (highlightLetter == null) {
			return null;
		}
		Box box = boxes[highlightLetter.across][highlightLetter.down];
		if (box == null)
			return null;

		box.setEntry(value);
		return nextLetter();
	}

	/**
	 * Only checks that every square other than a line square has a non-space entry; letters are
	 * not compared with the solution.
	 */
	public Boolean isCompleted() {
		for (int y = 0; y < Y_SIZE; y++) {
			for (int x = 0; x < X_SIZE; x++) {
				Box b = boxes[x][y];
				if (b != null) {
					int t = b.itemType;
					if (t != Frill.TYPE_LINE1 && t != Frill.TYPE_LINE2 && ' ' == b.getEntry())
						return false;
				}
			}
		}
		return true;
	}

	public Word nextLetter() {

		return cursorMovement.move(this);

	}

	public boolean isAcross() {
		return across;
	}

	/**
	 * Null when no square is highlighted; otherwise start and length follow the current direction.
	 */
	public Word getCurrentWord() {
		if (highlightLetter == null) {
			return null;
		}
		Word word = new Word();
		word.start = getCurrentWordStart();
		word.across = across;
		word.length = getWordRange();
		return word;
	}

	/**
	 * Calculate the range of a word starting at the given position
	 */
	public int getWordRange(Position wordStart, boolean across) {

		int end;
		int start;

		if (across) {
			end = wordStart.across;
			while (true) {
				end++;
				Box potentialBox = null;
				try {
					potentialBox = getBoxes()[end][wordStart.down];
				} catch (RuntimeException e) {

				}
				if (potentialBox == null || potentialBox.itemType == Frill.TYPE_LINE1
						|| potentialBox.itemType == Frill.TYPE_LINE2) {
					start = wordStart.across;
					break;
				}
			}
		} else {
			end = wordStart.down;
			while (true) {
				end++;
				Box potentialBox = null;
				try {
					potentialBox = getBoxes()[wordStart.across][end];
				} catch (RuntimeException e) {

				}

				if (potentialBox == null || potentialBox.itemType == Frill.TYPE_LINE1
						|| potentialBox.itemType == Frill.TYPE_LINE2) {
					start = wordStart.down;
					break;
				}
			}
		}
		return end - start;
	}

	public int getWordRange() {
		return getWordRange(getCurrentWordStart(), isAcross());
	}

	/**
	 * Walks back from the highlight while the previous square is open and not a line square. Going
	 * past column or row 0 throws, which ends the loop through the catch. With the highlight at
	 * (4,2), (3,2) and (2,2) open and (1,2) blocked, the start is (2,2).
	 */
	public Position getCurrentWordStart() {
		// If the current word is across
		if (isAcross()) {
			int wordStartX = highlightLetter.across;
			for (Box b = null; b == null || b.itemType == Frill.TYPE_LINE1
					|| b.itemType == Frill.TYPE_LINE2; ) {
				try {
					if (boxes[wordStartX - 1][highlightLetter.down] != null
							&& boxes[wordStartX - 1][highlightLetter.down].itemType != Frill.TYPE_LINE1
							&& boxes[wordStartX - 1][highlightLetter.down].itemType != Frill.TYPE_LINE2)
						wordStartX--;
					else
						b = boxes[wordStartX][highlightLetter.down];
				} catch (Exception e) {
					break;
				}
			}
			return new Position(wordStartX, highlightLetter.down);
		} else {
			int wordStartY = highlightLetter.down;

			for (Box b = null; b == null || b.itemType == Frill.TYPE_LINE1
					|| b.itemType == Frill.TYPE_LINE2; ) {
				try {
					if (boxes[highlightLetter.across][wordStartY - 1] != null
							&& boxes[highlightLetter.across][wordStartY - 1].itemType != Frill.TYPE_LINE1
							&& boxes[highlightLetter.across][wordStartY - 1].itemType != Frill.TYPE_LINE2)
						wordStartY--;
					else
						b = boxes[highlightLetter.across][wordStartY];
				} catch (Exception e) {
					break;
				}
			}
			return new Position(highlightLetter.across, wordStartY);
		}
	}


	String solution;
	/**
	 * The definition, holding the boxes string patched by the constructor.
	 */
	CrossDefinition crossdef;


	/**
	 * Unformatted, it gives 90 characters row-major, with a space for both blocked and empty
	 * squares. Formatted, it adds a header line, uses a full-block character for blocked squares,
	 * and ends each row with a newline.
	 */
	public String getEntry(Boolean formatted) {
		String entry = "";
		if (formatted)
			entry = "Visa detta i monospace eller Courier:\n";

		for (int y = 0; y < Y_SIZE; y++) {
			for (int x = 0; x < X_SIZE; x++) {
				Box b = boxes[x][y];
				if (b == null)
					entry += formatted ? "\u2588" : " ";
				else
					entry += b.getEntry();
			}
			if (formatted)
				entry += "\n";
		}
		return entry;
	}


	public String getEntry() {
		return getEntry(false);
	}

	/**
	 * Inverse of getEntry(false): a string under 90 characters is ignored entirely. A character at
	 * a blocked square is skipped, but it still uses up its position.
	 */
	public void setEntry(String entry) {
		if (entry.length() >= X_SIZE * Y_SIZE) {
			int p = 0;
			for (int y = 0; y < Y_SIZE; y++) {
				for (int x = 0; x < X_SIZE; x++) {
					try {
						char c = entry.charAt(p);
						Box b = boxes[x][y];
						if (b != null)
							boxes[x][y].setEntry(c);

					} catch (Exception ex) {
					}
					p++;
				}
			}
		}
	}


}
