/*
 * Tests CountComparator's usage counts. One test checks that counts written on dispose to a
 * preference file are read back by a new instance. The other checks how compare orders words by
 * count and, at equal counts, by prefix.
 */
package com.sap.rnd.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.rnd.ui.internal.wordcompletion.CountComparator;

import java.io.File;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CountComparatorTest {

	@TempDir
	File folder;

	@Test
	void countsWrittenOnDisposeAreReadBackByANewInstance() throws Exception {
		// A file-backed store, so dispose has a file to write the counts to.
		String file = new File(folder, "counts.prefs").getPath();
		CountComparator first = new CountComparator(new PreferenceStore(file));
		first.increment("FROM");
		first.increment("FROM");
		first.increment("WHERE");
		first.dispose();

		// A store built on a file reads nothing until load is called, so the second comparator
		// sees the written counts only after this.
		PreferenceStore reloaded = new PreferenceStore(file);
		reloaded.load();
		CountComparator second = new CountComparator(reloaded);
		assertEquals(2, second.getCount("FROM"));
		assertEquals(1, second.getCount("WHERE"));
		// A word never incremented counts zero.
		assertEquals(0, second.getCount("ORDER"));
	}

	@Test
	void ordersByUsageAndOfEquallyUsedWordsAWordBeforeItselfWithOneMoreCharacter() {
		CountComparator comparator = new CountComparator(new PreferenceStore());
		comparator.increment("ORDERS");
		comparator.increment("ORDERS");
		comparator.increment("WHERE");
		// Negative means the first word comes first: WHERE (1) before AND (0).
		assertTrue(comparator.compare("WHERE", "AND") < 0);
		// ORDERS (2) before WHERE (1) before ORDER (0), so ORDERS before ORDER
		assertTrue(comparator.compare("ORDERS", "WHERE") < 0);
		assertTrue(comparator.compare("WHERE", "ORDER") < 0);
		assertTrue(comparator.compare("ORDERS", "ORDER") < 0);
		assertTrue(comparator.compare("ORDER", "ORDERS") > 0);
		// At equal counts of zero, AN comes before AND, its extension by one character, and the
		// reverse compares positive.
		assertTrue(comparator.compare("AN", "AND") < 0);
		assertTrue(comparator.compare("AND", "AN") > 0);
		// Equal counts where neither word extends the other give zero rather than an alphabetical
		// order.
		assertEquals(0, comparator.compare("AND", "OR"));
	}
}
