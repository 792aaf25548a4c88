/*
 * Splits a text into line or word entities, records each entity's start offset and a hash of its
 * characters, and exposes them to the Eclipse range differencer. createTextEdit builds one
 * comparator per text, lets RangeDifferencer match entities by hash, length and characters, and
 * turns each differing span into a ReplaceEdit on the first text.
 */
package com.sap.rnd.ui.internal.syntaxcoloring;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.compare.rangedifferencer.IRangeComparator;
import org.eclipse.compare.rangedifferencer.RangeDifference;
import org.eclipse.compare.rangedifferencer.RangeDifferencer;
import org.eclipse.core.runtime.Assert;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;

/**
 * This comparator compares lines or words of a single text.
 * <p>
 * It is used to detect the changes in one text which is easier to edit than creating the edits explicitly.
 */
public class TextRangeComparator implements IRangeComparator {

	/**
	 * LINE makes each line, with its terminator, one entity; WORD further splits each line into
	 * runs of whitespace and runs of non-whitespace.
	 */
	public enum CompareMode {
		LINE, WORD
	}

	private final char[] text;
	private final CompareMode compareMode;

	/**
	 * The starting offset of the <i>i</i>-th line is <code>offsets[i]</code>, its end offset is <code>offsets[i+1] - 1</code>.
	 */
	private final int[] offsets;

	/**
	 * Hashcode of the <i>i</i>-th line.
	 */
	private final int[] hashCodes;

	public TextRangeComparator(String source, CompareMode compareMode) {
		text = new char[source.length()];
		source.getChars(0, source.length(), text, 0);
		this.compareMode = compareMode;
		// Collects the inclusive end index of each entity in text order; "a\nbc" in LINE mode
		// gives 1 and 3, so offsets becomes 0, 2, 4.
		List<Integer> entityEndList = new ArrayList<>();
		addSource(entityEndList);

		offsets = new int[entityEndList.size() + 1];
		for (int i = 0; i < entityEndList.size(); i++) {
			offsets[i + 1] = entityEndList.get(i) + 1;
		}

		hashCodes = new int[offsets.length - 1];
		for (int i = 0; i < hashCodes.length; i++) {
			// Uses the same 31-based polynomial as String.hashCode, so equal entities always share
			// a hash and rangesEqual can reject differing hashes without scanning characters.
			int hash = 0;
			for (int k = offsets[i]; k < offsets[i + 1]; k++) {
				hash = 31 * hash + text[k];
			}
			hashCodes[i] = hash;
		}

	}

	/**
	 * Adds the original source and identifies the lines.
	 */
	private void addSource(List<Integer> entityEndList) {
		char previousChar = 0;
		for (int i = 0; i < text.length; i++) {
			char currentChar = text[i];
			// A "\n" closes the line that includes it, so "\r\n" stays one line ending at the
			// "\n"; a lone "\r" closes its line when the next character is read.
			if (currentChar == '\n') {
				addLine(entityEndList, i);
			} else if (previousChar == '\r') {
				addLine(entityEndList, i - 1);
			}

			previousChar = currentChar;
		}
		// Closes the last line; if the text ends with a terminator, this end repeats and addEntity
		// drops it, and an empty text yields one empty entity ending at -1.
		addLine(entityEndList, text.length - 1);

	}

	private void addLine(List<Integer> entityEndList, int lineEnd) {
		if (compareMode == CompareMode.LINE) {
			addEntity(entityEndList, lineEnd);
		} else if (compareMode == CompareMode.WORD) {
			// Starts after the previous entity, so entities must be added strictly in text order.
			int lineStart = 0;
			if (entityEndList.size() > 0) {
				lineStart = entityEndList.get(entityEndList.size() - 1) + 1;
			}

			boolean insideWhiteSpace = false;
			for (int i = lineStart; i <= lineEnd; i++) {
				char c = text[i];
				// Line terminators count as whitespace and join a trailing whitespace run; "ab
				// c\n" gives "ab", "  ", "c" and "\n".
				if (Character.isWhitespace(c)) {
					if (!insideWhiteSpace) {
						insideWhiteSpace = true;
						addEntity(entityEndList, i - 1);
					}
				} else {
					if (insideWhiteSpace) {
						insideWhiteSpace = false;
						addEntity(entityEndList, i - 1);
					}
				}
			}
			addEntity(entityEndList, lineEnd);
		}
	}

	private void addEntity(List<Integer> entityEndList, int entityEnd) {
		int size = entityEndList.size();
		// Skips a repeated end so no zero-length entity appears, for example when a line starts
		// with whitespace and i - 1 equals the previous end.
		if (size == 0 || entityEndList.get(size - 1) != entityEnd) {
			entityEndList.add(entityEnd);
		}
	}

	@Override
	public int getRangeCount() {
		return hashCodes.length;
	}

	@Override
	public boolean rangesEqual(int thisIndex, IRangeComparator other, int otherIndex) {

		// Ensure the authenticity of the comparator by an unsafe cast
		TextRangeComparator casted = (TextRangeComparator) other;
		// Fails the assertion when a LINE comparator is compared with a WORD one.
		Assert.isTrue(casted.compareMode == compareMode);

		// If hash codes differ, then we can declare that those lines differ
		if (hashCodes[thisIndex] != casted.hashCodes[otherIndex]) {
			return false;
		}

		// Compare the line characters
		int thisLength = offsets[thisIndex + 1] - offsets[thisIndex];
		int otherLength = casted.offsets[otherIndex + 1] - casted.offsets[otherIndex];

		if (thisLength != otherLength) {
			return false;
		}

		for (int i = 0; i < thisLength; i++) {
			if (text[offsets[thisIndex] + i] != casted.text[casted.offsets[otherIndex] + i]) {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean skipRangeComparison(int length, int maxLength, IRangeComparator other) {
		return false;
	}

	public class TextRange {
		public final int offset;
		public final int length;
		public final String text;

		public TextRange(int offset, int length, String text) {
			this.offset = offset;
			this.length = length;
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public TextRange getRange(int entityIndex, int numberOfEntities) {
		if (entityIndex < 0) {
			throw new IllegalArgumentException(entityIndex + " < 0");//$NON-NLS-1$;
		}

		// entityIndex may equal the entity count when numberOfEntities is 0, which gives an empty
		// range at the end of the text for insertions there.
		if (entityIndex > hashCodes.length) {
			throw new IllegalArgumentException(entityIndex + " > " + hashCodes.length);//$NON-NLS-1$;
		}

		if (numberOfEntities < 0) {
			throw new IllegalArgumentException(numberOfEntities + " < 0");//$NON-NLS-1$;
		}

		if (entityIndex + numberOfEntities > hashCodes.length) {
			throw new IllegalArgumentException(entityIndex + " + " + numberOfEntities + " > " + hashCodes.length);//$NON-NLS-1$;
		}

		int offset = offsets[entityIndex];
		int length = offsets[entityIndex + numberOfEntities] - offsets[entityIndex];
		String text = new String(this.text, offset, length);
		return new TextRange(offset, length, text);
	}

	public static MultiTextEdit createTextEdit(String fromText, String toText, CompareMode compareMode) {
		MultiTextEdit result = new MultiTextEdit();

		TextRangeComparator left = new TextRangeComparator(fromText, compareMode);
		TextRangeComparator right = new TextRangeComparator(toText, compareMode);
		RangeDifference[] differences = RangeDifferencer.findDifferences(left, right);
		for (RangeDifference difference : differences) {
			TextRange leftRange = left.getRange(difference.leftStart(), difference.leftLength());
			TextRange rightRange = right.getRange(difference.rightStart(), difference.rightLength());
			// Offsets come from fromText, so the edit applies to fromText; an empty left range
			// inserts and an empty right text deletes.
			ReplaceEdit replaceEdit = new ReplaceEdit(leftRange.offset, leftRange.length, rightRange.text);
			result.addChild(replaceEdit);
		}

		return result;
	}
}
