/*
 * Turns parser output into highlight objects keyed by document offset. Both public parse methods
 * read the whole document text and fill an identifier map and a comment map through
 * parseSourceForIdentifiersWithRnd. That method turns each token's line and column into an offset
 * and picks a highlight type by category. The storeRndToken flag, fixed at construction, decides
 * whether highlight objects keep the parser token and whether a token index is returned.
 * Subclasses hook in through processToken, ignoreErrorDecorationOfKeyword and the create methods,
 * and a listener can decide literal kinds.
 */
package com.sap.rnd.ui.syntaxcoloring;

import com.sap.rnd.rndrt.Category;
import com.sap.rnd.rndrt.ErrorState;
import com.sap.rnd.rndrt.IPadFileResolver;
import com.sap.rnd.rndrt.IRndParser;
import com.sap.rnd.rndrt.Token;
import com.sap.rnd.ui.internal.Activator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Source level code analyzer
 *
 */
public class RndSourceSyntaxService implements IRndSourceSyntaxService {

	/**
	 * Replaceable through setParser; each parse uses whichever parser is set at that moment.
	 */
	protected IRndParser parser;
	/**
	 * When false, highlight objects get a null token and the parse returns no IndexedTokens.
	 */
	private boolean storeRndToken = true;
	
	/**
	 * Optional; while null, literal kinds come only from LiteralKind.forValue.
	 */
	private Listener literalKindConversionHook;
	
	public RndSourceSyntaxService(IRndParser parser, boolean storeRndToken) {
		this.parser = parser;
		this.storeRndToken = storeRndToken;
	}
	
	/**
	 * Uses throwaway maps: the comment map and the IndexedTokens result are dropped, and only
	 * identifiers are returned.
	 */
	public NavigableMap<Integer, ISyntaxHighlightToken> parseSourceForIdentifiers(IPadFileResolver resolver, IDocument document, int deltaOffset) {
		
		final String source = document.get(); 
		
		NavigableMap<Integer, ISyntaxHighlightToken> idents = new TreeMap<Integer, ISyntaxHighlightToken>();
		
		NavigableMap<Integer, ISyntaxHighlightToken> comments = new TreeMap<Integer, ISyntaxHighlightToken>();
		
		parseSourceForIdentifiersWithRnd(resolver, source, document, deltaOffset, idents, comments);
		
		return idents; 
	}
	/**
	 * Clears and refills the caller's maps, so callers can reuse the same maps across parses.
	 */
	@Override
	public IndexedTokens parseSourceForIdentifiersAndComments(
			IPadFileResolver resolver, IDocument document, int deltaOffset,
			NavigableMap<Integer, ISyntaxHighlightToken> idents,
			NavigableMap<Integer, ISyntaxHighlightToken> comments) {
		
		String source = document.get();
		
		return parseSourceForIdentifiersWithRnd(resolver, source, document, deltaOffset, idents, comments);
	}
	
	protected IndexedTokens parseSourceForIdentifiersWithRnd(IPadFileResolver resolver, String source, IDocument document, int deltaOffset, NavigableMap<Integer, ISyntaxHighlightToken> idents, NavigableMap<Integer, ISyntaxHighlightToken> comments) {
		
		// Clearing first means entries from a previous parse never survive, even when this parse
		// throws.
		idents.clear();
		comments.clear();
		
		try {
			// The whole source is parsed each time; deltaOffset only shifts the computed offsets.
			List<Token> tokens = parser.parseSource(resolver, source);
			
			// Maps each token to its position in the parser's list; it is filled only when tokens
			// are stored.
			Map<Token, Integer> tokenIndex = new HashMap<Token, Integer>();
			
			Token token = null;
			Token previous = null;
			int index = 0;
			for (Iterator<Token> iter = tokens.iterator(); iter.hasNext();) {
				token = iter.next();
				
				Category category = token.m_category;
				
				if (storeRndToken) {
					tokenIndex.put(token, index);
				}
				index++;
				
				int line = token.m_line;
				int column = token.m_column;
				String lexem = token.m_lexem;
				
				int offset = document.getLineOffset(line - 1);
				offset += column;
				offset += deltaOffset;
				
				// Comments are recorded before processToken runs, so a comment token that a
				// subclass claims is still in the comment map.
				if (category.equals(Category.CAT_COMMENT)) {
					comments.put(offset, createIdent(token, lexem));
				}
				// A claimed token skips the rest of the loop body, including the update of
				// previous, so previous stays the last unclaimed token.
				if(processToken(offset, token, previous, idents)) {
					// already processed
					continue;
				}
				// Tokens whose m_num equals 2 are stored as identifiers before any category check,
				// whatever their category.
				if (token.m_num == 2) {
					boolean isError = token.m_err_state.equals(ErrorState.Erroneous);
					SyntaxHighlightIdentifier ident = createIdentWithError(token, lexem, isError);
					// Keyed by offset, so a later token at the same offset replaces an earlier
					// entry.
					idents.put(offset, ident);
					
				} else if (category.equals(Category.CAT_IDENTIFIER) || category.equals(Category.CAT_LITERAL) || category.isKeyword() 
						|| category.equals(Category.CAT_MAYBE_KEYWORD) || category.equals(Category.CAT_OPERATOR)) {

					if (Category.CAT_IDENTIFIER.equals(category)) {
						boolean isError = token.m_err_state.equals(ErrorState.Erroneous);
						SyntaxHighlightIdentifier ident = createIdentWithError(token, lexem, isError);
						idents.put(offset, ident);
					} else if (category.isKeyword()) {
						// When the hook returns true for this lexem, the keyword gets no entry at
						// all.
						if (!ignoreErrorDecorationOfKeyword(lexem)) {
							boolean isError = token.m_err_state.equals(ErrorState.Erroneous);
							SyntaxHighlightKeyword ident = createKeyword(token, lexem, isError);
							idents.put(offset, ident);
						}
					} else if (Category.CAT_LITERAL.equals(category)) {
						// The same hook works differently for literals: the entry is kept but is
						// always marked non-error.
						if (ignoreErrorDecorationOfKeyword(lexem)) {
							SyntaxHighlightLiteral ident = createLiteral(token, lexem);
							idents.put(offset, ident);
						} else {
							boolean isError = token.m_err_state.equals(ErrorState.Erroneous);
							SyntaxHighlightLiteral ident = createLiteral(token, lexem, isError);
							idents.put(offset, ident);
						}
					} else if (Category.CAT_MAYBE_KEYWORD.equals(category)) {
						if (token.m_err_state.equals(ErrorState.Erroneous)) {
							// A "maybe" token needs to be ignored unless it turns out
							// to be an error.
							SyntaxHighlightIdentifier ident = createIdent(token, lexem);
							idents.put(offset, ident);
						}
					} else if (Category.CAT_OPERATOR.equals(category)) {
						// Operators are stored as keyword objects carrying their own error state.
						boolean isError = token.m_err_state.equals(ErrorState.Erroneous);
						SyntaxHighlightKeyword ident = createKeyword(token, lexem, isError);
						idents.put(offset, ident);
					}						
				}
				previous = token;
			}
			// Returns null when tokens are not stored, so callers must handle a missing index.
			if (storeRndToken) {
				return new IndexedTokens(tokens,tokenIndex);
			} else {
				return null;
			}
		} catch(Exception e) {
			Activator.log(e);
			return null;
		}
	}

	/**
	 * @return true if the token has been processed, otherwise false if the token has not been processed and the call
	 * 				to this method has no effect on the state of the source syntax service.
	 */
	protected boolean processToken(int offset, Token token, Token previous, NavigableMap<Integer, ISyntaxHighlightToken> idents) {
		// The default claims no token, so every token goes through the category logic.
		return false;
	}


	/**
	 * The error flag is read from the token itself rather than taken from the caller.
	 */
	protected SyntaxHighlightIdentifier createIdent(Token token, String lexem) {
		if (storeRndToken ) {
			return new SyntaxHighlightIdentifier(lexem.length(), token.m_err_state.equals(ErrorState.Erroneous), token);
		} else {
			return new SyntaxHighlightIdentifier(lexem.length(), token.m_err_state.equals(ErrorState.Erroneous), null);
		}
	}


	/**
	 * Always non-error; used when error decoration is suppressed for the lexem.
	 */
	protected SyntaxHighlightLiteral createLiteral(Token token, String lexem) {
		if (storeRndToken) {
			return new SyntaxHighlightLiteral(lexem.length(), false, toLiteralKind(token), token);
		} else {
			return new SyntaxHighlightLiteral(lexem.length(), false, toLiteralKind(token), null);
		}
	}
	
	protected SyntaxHighlightLiteral createLiteral(Token token, String lexem, boolean isError) {
		if (storeRndToken) {
			return new SyntaxHighlightLiteral(lexem.length(), isError, toLiteralKind(token), token);
		} else {
			return new SyntaxHighlightLiteral(lexem.length(), isError, toLiteralKind(token), null);
		}
	}
	
	/**
	 * Hook protocol: the listener gets a one-element list holding the token and may append a
	 * LiteralKind as the second element. A non-null second element wins; otherwise, or with no
	 * hook, the kind comes from LiteralKind.forValue. A hook that appends null therefore leaves
	 * forValue in charge.
	 */
	private SyntaxHighlightLiteral.LiteralKind toLiteralKind(Token token) {
		if (literalKindConversionHook != null) {
			Event ev = new Event();
			List<Object> list = new ArrayList<Object>();
			list.add(token);
			ev.data = list;
			literalKindConversionHook.handleEvent(ev);
			if (list.size() >= 2) {
				SyntaxHighlightLiteral.LiteralKind k = (SyntaxHighlightLiteral.LiteralKind) list.get(1);
				if (k != null) {
					return k;
				}
			}
		}
		return SyntaxHighlightLiteral.LiteralKind.forValue(token);
	}


	/**
	 * Allows to register the given listener to join in the conversion from a token into a literal kind.
	 * The listeners event data is a List&lt;Object&gt; and contains as 1st element a Token. If the listener
	 * can figure out the literal kind it adds it as 2nd element of the list.
	 * @param hook listener
	 */
	public void setLiteralKindConversionHook(Listener hook) {
		// Replaces any earlier hook; passing null turns the hook off.
		this.literalKindConversionHook = hook;
	}
	
	/**
	 * The length is the lexem length; used for operators as well as keywords.
	 */
	protected SyntaxHighlightKeyword createKeyword(Token token, String lexem, boolean isError) {
		if (storeRndToken) {
			return new SyntaxHighlightKeyword(lexem.length(), isError, token);
		} else {
			return new SyntaxHighlightKeyword(lexem.length(), isError, null);
		}
	}

	protected SyntaxHighlightIdentifier createIdentWithError(Token token,
			String lexem, boolean isError) {
		if (storeRndToken) {
			return new SyntaxHighlightIdentifier(lexem.length(), isError, token);
		}
		else {
			return new SyntaxHighlightIdentifier(lexem.length(), isError, null);
		}
	}

	/**
	 * The default false keeps error decoration for every keyword and literal.
	 */
	protected boolean ignoreErrorDecorationOfKeyword(String lexem) {
		return false;
	}
	
	/**
	 * Takes effect from the next parse.
	 */
	public void setParser(IRndParser parse) {
		this.parser = parse;
	}
}
