/*
 * Checks ExampleParser through its public methods. The tests cover which tokens parseSource marks
 * erroneous, the 1-based line and column of each token, and the keyword completions at a cursor.
 * Errors are rendered as lexeme@line:column so that one list compares a whole source.
 */
package com.sap.rnd.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sap.rnd.example.ExampleParser;
import com.sap.rnd.rndrt.ErrorState;
import com.sap.rnd.rndrt.Token;

import java.util.List;

import org.junit.jupiter.api.Test;

class ExampleParserTest {

	private final ExampleParser parser = new ExampleParser();

	private List<String> errors(String source) {
		return parser.parseSource(null, source).stream().filter(t -> t.m_err_state == ErrorState.Erroneous)
				.map(t -> t.m_lexem + "@" + t.m_line + ":" + t.m_column).toList();
	}

	@Test
	void everyTokenThatMayNotStandWhereItStandsIsAnError() {
		assertEquals(List.of(), errors("SELECT a, 'x' FROM t WHERE a <> 1 OR b = c ORDER BY a, b;"));
		// after an error the statement goes on, and a ";" ends it
		assertEquals(List.of("FROM@1:15", ";@1:28", "#@2:15"), errors("SELECT a FROM FROM t WHERE ;\nSELECT * FROM # t;"));
		// The unterminated string runs to the end of input; the parser still accepts it as an
		// operand. #EOF# stands at column 10, one past the 9 characters, and is erroneous because
		// the statement is left in ITEM_END.
		assertEquals(List.of("'x@1:8", "#EOF#@1:10"), errors("SELECT 'x"));
	}

	@Test
	void tokensCarryTheirOneBasedPlace() {
		List<Token> tokens = parser.parseSource(null, "-- c\n  SELECT");
		// After the newline and two spaces SELECT stands at 2:3, and #EOF# one past its last
		// letter at 2:9.
		assertEquals(List.of("-- c@1:1", "SELECT@2:3", "#EOF#@2:9"),
				tokens.stream().map(t -> t.m_lexem + "@" + t.m_line + ":" + t.m_column).toList());
	}

	@Test
	void completionsAreTheKeywordsAllowedAtTheCursorThatStartWithTheWordBeforeIt() {
		String source = "SELECT a\nFROM t o";
		// Column 9 is past "o", so the prefix is "O"; the source before it parses to TABLE_END,
		// whose keywords starting with O are ORDER and ORDER BY.
		assertEquals(List.of("ORDER", "ORDER BY"), parser.getCompletions(null, source, 2, 9));
		// Column 8 is before "o", so the prefix is empty and every keyword of TABLE_END is
		// offered, with ORDER before ORDER BY.
		assertEquals(List.of("WHERE", "ORDER", "ORDER BY"), parser.getCompletions(null, source, 2, 8));
		assertEquals(List.of("AND", "OR", "ORDER", "ORDER BY"), parser.getCompletions(null, "SELECT a FROM t WHERE a = 1 ", 1, 29));
		// No keyword of CONDITION_END starts with X.
		assertEquals(List.of(), parser.getCompletions(null, "SELECT a FROM t WHERE a = 1 x", 1, 30));
	}
}
