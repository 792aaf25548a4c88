package com.sap.rnd.ui.syntaxcoloring;

import com.sap.rnd.rndrt.IPadFileResolver;
import com.sap.rnd.rndrt.Token;

import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import org.eclipse.jface.text.IDocument;

/**
 * The source syntax service is responsible for analyzing the source file and based on the analysis
 * result available other services. The syntax coloring service is for example responsible for
 * determining the exact positions of the syntax tokens in a document.
 */
public interface IRndSourceSyntaxService {

	/**
	 * Pairs the token list with a map from each token to an Integer index. The constructor keeps
	 * both references as given, so later changes on either side are seen by the other.
	 */
	public static class IndexedTokens {

		// All the tokens
		public List<Token> tokens;

		// The index of the tokens
		public Map<Token, Integer> index;

		public IndexedTokens(List<Token> tokens, Map<Token, Integer> index) {
			this.tokens = tokens;
			this.index = index;
		}

	}

	/**
	 * Parses a source file for identifiers. This may be used if only identifiers are wanted.
	 * <p>
	 * The method is synchronous. If concurrent parsing is needed, create a thread and use the
	 * thread's join method.
	 * 
	 * @param padFileProvider
	 *            - A Pad file provider - using the inclusion files to get more specific information
	 *            - for example on the symbol kinds.
	 * @param document
	 *            - The source document.
	 * @return The syntax highlighting identifiers if the parsing succeeded. Null when failed.
	 */
	NavigableMap<Integer, ISyntaxHighlightToken> parseSourceForIdentifiers(IPadFileResolver padFileProvider, IDocument document, int deltaOffset);

	/**
	 * Parses a source file for identifiers and for comments. This may be used instead of
	 * parseSourceForIdentifiers if for comments recognition is also wanted.
	 * <p>
	 * The method is synchronous. If concurrent parsing is needed, create a thread and use the
	 * thread's join method.
	 * 
	 * @param padFileProvider
	 *            - A Pad file provider - using the inclusion files to get more specific information
	 *            - for example on the symbol kinds.
	 * @param document
	 *            - The source document.
	 * @param outIdentifiers
	 *            - A reference to an output Map of identifiers recognized in the document.
	 * @param outComments
	 *            - A reference to an output Map of comments recognized in the document.
	 * @return The parsed tokens together with their index.
	 */
	IndexedTokens parseSourceForIdentifiersAndComments(IPadFileResolver padFileProvider, IDocument document, int deltaOffset,
			NavigableMap<Integer, ISyntaxHighlightToken> outIdentifiers,
			NavigableMap<Integer, ISyntaxHighlightToken> outComments);
}
