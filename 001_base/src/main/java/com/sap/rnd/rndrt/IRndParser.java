package com.sap.rnd.rndrt;

import java.util.List;

/**
 * The parser that colours and completes a source.
 */
public interface IRndParser {

	/**
	 * @return every token of the source, comments and the end-of-input token "#EOF#" included,
	 *         each with its 1-based line and column
	 */
	List<Token> parseSource(IPadFileResolver resolver, String source);

	/**
	 * @param line   1-based line of the cursor
	 * @param column 1-based column of the cursor
	 * @return the words or word sequences that may stand at the cursor
	 */
	List<String> getCompletions(IPadFileResolver resolver, String source, int line, int column);
}
