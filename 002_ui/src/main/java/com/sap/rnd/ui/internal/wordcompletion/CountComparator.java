package com.sap.rnd.ui.internal.wordcompletion;

import com.sap.rnd.ui.internal.Activator;

import java.util.Comparator;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * This comparator is used to compare two string using their previously recorded usage count. This
 * comparison could then be used to give priorities in the completion suggestions. <br>
 * This class uses the Eclipse preference system to record the word counts.
 * <p>
 * The counting mechanism is used to track how often users complete words to give higher priority
 * to those words when there are nearly same matched words.
 * <p>
 * All of the entries will be saved in the eclipse preference with a constant {@code ID} added as
 * prefix so they do not collide with other preference entries.
 * 
 */
public final class CountComparator implements Comparator<String> {

	/**
	 * Prefix for every stored key. ALL_WORDS holds the prefixed keys, each followed by ';'.
	 * Example: count 3 for "foo" stores "rndWordCompletionCounterfoo"=3 and the list
	 * "rndWordCompletionCounterfoo;".
	 */
	private static final String ID = "rndWordCompletionCounter"; //$NON-NLS-1$
	private static final String ALL_WORDS = ID + "WordList"; //$NON-NLS-1$

	/**
	 * This hash map is used to store the usage count of each entry (aka word) that is to be
	 * suggested when completion is called.
	 */
	HashMap<String, Integer> counter = new HashMap<String, Integer>();
	private IPreferenceStore store = null;

	/**
	 * Initialize a counter and load the previously recorded counted completions
	 */
	public CountComparator(IPreferenceStore store) {
		this.store = store;

		// Load errors are logged, not thrown, so a bad store leaves the counter empty or partly
		// filled.
		try {
			load(store);
		} catch (Exception e) {
			Activator.log(e);
		}
	}

	private void load(IPreferenceStore store) {
		String allWords = store.getString(ALL_WORDS);
		// An empty list yields no tokens and no counts.
		StringTokenizer tok = new StringTokenizer(allWords, ";"); //$NON-NLS-1$
		while (tok.hasMoreTokens()) {
			String t = tok.nextToken();
			int value = store.getInt(t);
			// The count was read under the full key; stripping the prefix gives back the word.
			String key = t.substring(ID.length());
			counter.put(key, value);
		}
	}

	/**
	 * Compare two words based on the usage frequency. This uses the recorded values in
	 * {@code HashMap<String, Integer> counter} to decide the order. The larger the frequency is,
	 * the earlier the word is ordered. Of two equally used words, a word that is the other word plus
	 * one trailing character is ordered after it.
	 * 
	 * @param s1
	 *            the string to be compared
	 * @param s2
	 *            the string that is compared with
	 * @return <table>
	 *         <tr>
	 *         <td><code>1</code></td>
	 *         <td>if {@code s1} is less frequently used than {@code s2}</td>
	 *         </tr>
	 *         <tr>
	 *         <td><code>0</code></td>
	 *         <td>if {@code s1} is equally frequently used as {@code s2}</td>
	 *         </tr>
	 *         <tr>
	 *         <td><code>-1</code></td>
	 *         <td>if {@code s1} is more frequently used than {@code s2}</td>
	 *         </tr>
	 *         </table>
	 */
	@Override
	public int compare(String s1, String s2) {
		// Higher counts come first. Only at equal counts does "foo" sort before "foos", so the
		// order stays transitive; other equal counts return 0.
		int result = -getCount(s1).compareTo(getCount(s2));
		if (result == 0 && s1.length() - s2.length() == 1 && s1.substring(0, s1.length() - 1).equals(s2))
			return 1;

		else if (result == 0 && s2.length() - s1.length() == 1 && s2.substring(0, s2.length() - 1).equals(s1))
			return -1;

		return result;
	}

	/**
	 * This method returns the number of usages of the specified word/entry. If no entry found then
	 * return 0.
	 * 
	 * @param word
	 *            the word that this method will search in the data dictionary and return its value
	 * @return {@code 0} if the entry is not found in the dictionary. Otherwise return the value of
	 *         the entry.
	 */
	public Integer getCount(String word) {
		if (counter.containsKey(word)) {
			return counter.get(word);
		}
		return 0;
	}

	/**
	 * Increment the usage counter of a specific word.
	 * 
	 * @param word
	 *            The word that is to be incremented.
	 */
	public void increment(String word) {
		// This changes only the map; nothing reaches the store until dispose.
		Integer count = getCount(word);
		count += 1;
		counter.put(word, count);
	}

	/**
	 * Using the given {@code store} to save the expected data to Eclipse preferences. All data keys
	 * are added with the constant {@code ID}.
	 */
	public void dispose() {
		try {
			StringBuffer allWords = new StringBuffer();
			// Every count is written under ID plus the word, and the key list is rebuilt whole, so
			// load reads back exactly these words.
			for (String key : counter.keySet()) {
				Integer value = counter.get(key);
				String id = ID + key;
				store.setValue(id, value.intValue());
				allWords.append(id).append(";"); //$NON-NLS-1$
			}
			store.setValue(ALL_WORDS, allWords.toString());

			// Only a persistent store is saved to disk here; any other store keeps the values as
			// set.
			if (store instanceof IPersistentPreferenceStore) {
				((IPersistentPreferenceStore) store).save();
			}
		} catch (Exception e) {
			Activator.log(e);
		}
	}

}
