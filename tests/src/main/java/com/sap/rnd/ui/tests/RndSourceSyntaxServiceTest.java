/*
 * Runs RndSourceSyntaxService over a fixed source with ExampleParser and inspects the two maps it
 * fills: one for comments and one for all other tokens. Each entry is keyed one past the token's
 * document offset and typed by what the token is: keyword, identifier or literal, with a flag for
 * errors. The second test installs a hook that chooses a literal's kind and checks that a null
 * answer leaves the kind to the token.
 */
package com.sap.rnd.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.rnd.example.ExampleParser;
import com.sap.rnd.ui.syntaxcoloring.IRndSourceSyntaxService.IndexedTokens;
import com.sap.rnd.ui.syntaxcoloring.ISyntaxHighlightToken;
import com.sap.rnd.ui.syntaxcoloring.RndSourceSyntaxService;
import com.sap.rnd.ui.syntaxcoloring.SyntaxHighlightIdentifier;
import com.sap.rnd.ui.syntaxcoloring.SyntaxHighlightKeyword;
import com.sap.rnd.ui.syntaxcoloring.SyntaxHighlightLiteral;
import com.sap.rnd.ui.syntaxcoloring.SyntaxHighlightLiteral.LiteralKind;

import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;

class RndSourceSyntaxServiceTest {

	/**
	 * A comment line, then a statement with a name, a string, an integer and "#", which the
	 * scanner marks erroneous.
	 */
	private static final String SOURCE = "-- c\nSELECT a, 'x', 7 FROM # ;";

	/**
	 * TreeMaps keep the entries ordered by key and so by offset.
	 */
	private final NavigableMap<Integer, ISyntaxHighlightToken> identifiers = new TreeMap<>();
	private final NavigableMap<Integer, ISyntaxHighlightToken> comments = new TreeMap<>();
	private final RndSourceSyntaxService service = new RndSourceSyntaxService(new ExampleParser(), true);

	/** The entry of the token that starts where the word first stands: keyed one past its offset. */
	private ISyntaxHighlightToken entry(String word) {
		// indexOf finds the first occurrence, so the word must first stand where its token starts;
		// "a," finds the identifier a, and "'x'" finds the string's opening quote.
		return identifiers.get(SOURCE.indexOf(word) + 1);
	}

	private LiteralKind kind(String literal) {
		return ((SyntaxHighlightLiteral) entry(literal)).getKind();
	}

	@Test
	void entriesAreKeyedOnePastTheTokensOffsetByKind() {
		IndexedTokens tokens = service.parseSourceForIdentifiersAndComments(null, new Document(SOURCE), 0, identifiers,
				comments);
		assertEquals(List.of(1), List.copyOf(comments.keySet()));
		assertEquals(4, comments.get(1).getLength());
		assertInstanceOf(SyntaxHighlightKeyword.class, entry("SELECT"));
		assertEquals(6, entry("SELECT").getLength());
		assertInstanceOf(SyntaxHighlightIdentifier.class, entry("a,"));
		// The test expects the "," operator as a keyword entry.
		assertInstanceOf(SyntaxHighlightKeyword.class, entry(","));
		assertEquals(LiteralKind.SLiteral, kind("'x'"));
		assertEquals(LiteralKind.ILiteral, kind("7"));
		// The scanner's erroneous "#" becomes an error entry; FROM, which the parser accepts, does
		// not.
		assertTrue(entry("#").isErrorToken());
		assertFalse(entry("FROM").isErrorToken());
		// the end of input stands one past the last character
		assertEquals("#EOF#", identifiers.get(SOURCE.length() + 1).getToken().m_lexem);
		// The index maps a token back to its place in the token list: "," is the fourth token, at
		// position 3.
		assertEquals(3, tokens.index.get(tokens.tokens.get(3)));
	}

	@Test
	void aHookDecidesTheLiteralKindAndWithoutAnAnswerTheTokenDoes() {
		// The hook gets a list whose first element is the token and answers by adding a kind. Only
		// 'x' gets CLiteral here; the null added for 7 leaves ILiteral.
		service.setLiteralKindConversionHook(event -> {
			@SuppressWarnings("unchecked")
			List<Object> data = (List<Object>) event.data;
			data.add("'x'".equals(((com.sap.rnd.rndrt.Token) data.get(0)).m_lexem) ? LiteralKind.CLiteral : null);
		});
		service.parseSourceForIdentifiersAndComments(null, new Document(SOURCE), 0, identifiers, comments);
		assertEquals(LiteralKind.CLiteral, kind("'x'"));
		assertEquals(LiteralKind.ILiteral, kind("7"));
	}
}
