/*
 * Checks TextRangeComparator.createTextEdit in line and word mode, both by the number of top-level
 * edits it makes and by applying those edits to a Document.
 */
package com.sap.rnd.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sap.rnd.ui.internal.syntaxcoloring.TextRangeComparator;
import com.sap.rnd.ui.internal.syntaxcoloring.TextRangeComparator.CompareMode;

import org.eclipse.jface.text.Document;
import org.eclipse.text.edits.MultiTextEdit;
import org.junit.jupiter.api.Test;

class TextRangeComparatorTest {

	/**
	 * Applying the edit to a Document that holds from must yield to; the message on the count
	 * check names the pair that failed.
	 */
	private static void assertEditTurns(String from, String to, CompareMode mode, int edits) throws Exception {
		MultiTextEdit edit = TextRangeComparator.createTextEdit(from, to, mode);
		assertEquals(edits, edit.getChildrenSize(), from + " -> " + to);
		Document document = new Document(from);
		edit.apply(document);
		assertEquals(to, document.get());
	}

	@Test
	void lineModeInsertsDeletesAndReplacesWholeLines() throws Exception {
		assertEditTurns("a\nc\n", "a\nb\nc\n", CompareMode.LINE, 1);
		assertEditTurns("a\nb\nc\n", "a\nc\n", CompareMode.LINE, 1);
		assertEditTurns("a\nb\nc", "a\nB\nc", CompareMode.LINE, 1);
		// a lone carriage return ends a line too
		assertEditTurns("a\rb\rc", "a\rx\rc", CompareMode.LINE, 1);
	}

	@Test
	void wordModeChangesOnlyTheWordsThatDiffer() throws Exception {
		assertEditTurns("SELECT a FROM t", "SELECT a, b FROM t", CompareMode.WORD, 1);
		assertEditTurns("SELECT a FROM t WHERE x", "SELECT a FROM t", CompareMode.WORD, 1);
		// Two separate changed words, t to v and b to c, give two edits rather than one spanning
		// both lines.
		assertEditTurns("SELECT a FROM t;\nSELECT b FROM u;", "SELECT a FROM v;\nSELECT c FROM u;", CompareMode.WORD, 2);
		// Only the word two, at offset 4 with length 3, is replaced.
		MultiTextEdit edit = TextRangeComparator.createTextEdit("one two three", "one 2 three", CompareMode.WORD);
		assertEquals(4, edit.getChildren()[0].getOffset());
		assertEquals(3, edit.getChildren()[0].getLength());
	}
}
