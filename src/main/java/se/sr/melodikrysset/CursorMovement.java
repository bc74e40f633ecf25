/*
 * Strategy that moves the highlighted square after a letter is typed or erased, returning a
 * Crossword.Word. FOLLOW_LINE steps along the current direction, skipping blocked and line
 * squares, and returns the word from before the move. ONLY_CURRENT_WORD keeps the cursor inside
 * the current word and returns that word.
 */
package se.sr.melodikrysset;

public interface CursorMovement {

	Crossword.Word move(Crossword crossword);

	Crossword.Word back(Crossword crossword);

	CursorMovement FOLLOW_LINE = new CursorMovement() {
		@Override
		public Crossword.Word move(Crossword crossword) {
			return crossword.isAcross() ? crossword.moveRight() : crossword.moveDown();
		}

		@Override
		public Crossword.Word back(Crossword crossword) {
			return crossword.isAcross() ? crossword.moveLeft() : crossword.moveUp();
		}
	};

	CursorMovement ONLY_CURRENT_WORD = new CursorMovement() {
		@Override
		public Crossword.Word move(Crossword crossword) {
			Crossword.Position currentPosition = crossword.getHighlightLetter();
			Crossword.Word currentWord = crossword.getCurrentWord();
			// For an across word starting at x=2 with length 4, the last letter is at x=5, so a
			// cursor at x=5 stays where it is.
			if ((currentWord.across && currentPosition.across == currentWord.start.across + currentWord.length - 1)
					|| (!currentWord.across && currentPosition.down == currentWord.start.down + currentWord.length - 1)) {
				// If last letter of current word, then we can not move of current word
				return currentWord;
			}
			FOLLOW_LINE.move(crossword);
			Crossword.Word nextWord = crossword.getCurrentWord();
			// FOLLOW_LINE can skip a blocked square into the next word on the same line, so a
			// change of word puts the cursor back.
			if (!nextWord.equals(currentWord)) {
				// We have moved to another word, undo this move
				crossword.setHighlightLetter(currentPosition);
			}
			return currentWord;
		}

		@Override
		public Crossword.Word back(Crossword crossword) {
			Crossword.Word currentWord = crossword.getCurrentWord();
			// At the word's first letter, back does nothing.
			if (!crossword.getHighlightLetter().equals(currentWord.start)) {
				FOLLOW_LINE.back(crossword);
			}
			return currentWord;
		}
	};

}
