package com.sap.rnd.example;

import com.sap.rnd.rndrt.Category;
import com.sap.rnd.rndrt.ErrorState;
import com.sap.rnd.rndrt.IPadFileResolver;
import com.sap.rnd.rndrt.IRndParser;
import com.sap.rnd.rndrt.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The parser of a small query language, handed to the plug-in:
 *
 * <pre>
 * statement = SELECT operand {"," operand} FROM name [WHERE condition {(AND | OR) condition}]
 *             [ORDER BY name {"," name}] ";"
 * condition = operand ("=" | "&lt;&gt;" | "&lt;" | "&gt;" | "&lt;=" | "&gt;=") operand
 * operand   = name | 'string' | integer | "*"
 * </pre>
 *
 * with comments from "--" to the end of the line. A token that may not stand where it stands is
 * erroneous and skipped, so that the rest of the source is still checked.
 */
public class ExampleParser implements IRndParser {

	/** Terminal numbers of the tokens, as the plug-in reads them. */
	public static final int IDENTIFIER = 2, STRING = 11, INTEGER = 12, KEYWORD = 20, OPERATOR = 30, OTHER = 40, EOF = 0;

	private static final List<String> KEYWORDS = List.of("SELECT", "FROM", "WHERE", "AND", "OR", "ORDER", "BY");

	/** Where a statement stands; each state knows the keywords that may follow it. */
	private enum State {
		START("SELECT"), ITEM, ITEM_END("FROM"), TABLE, TABLE_END("WHERE", "ORDER BY"), LEFT, COMPARISON, RIGHT,
		CONDITION_END("AND", "OR", "ORDER BY"), BY("BY"), ORDER_ITEM, ORDER_END;

		final List<String> keywords;

		State(String... keywords) {
			this.keywords = List.of(keywords);
		}
	}

	@Override
	public List<Token> parseSource(IPadFileResolver resolver, String source) {
		List<Token> tokens = scan(source);
		parse(tokens);
		return tokens;
	}

	@Override
	public List<String> getCompletions(IPadFileResolver resolver, String source, int line, int column) {
		int offset = 0;
		for (int i = 1; i < line; i++) {
			offset = source.indexOf('\n', offset) + 1;
		}
		offset = Math.min(offset + column - 1, source.length());
		int start = wordStart(source, offset);
		String prefix = source.substring(start, offset).toUpperCase(Locale.ENGLISH);
		State state = parse(scan(source.substring(0, start)));
		List<String> result = new ArrayList<>();
		for (String keyword : state.keywords) {
			// a sequence is offered together with its first word: "ORDER BY" with "ORDER"
			String first = keyword.split(" ")[0];
			for (String completion : first.equals(keyword) ? List.of(keyword) : List.of(first, keyword)) {
				if (completion.startsWith(prefix)) {
					result.add(completion);
				}
			}
		}
		return result;
	}

	/**
	 * Marks each token that may not stand where it stands as erroneous; after an erroneous ";" the
	 * next statement starts.
	 *
	 * @return the state after the last token
	 */
	private static State parse(List<Token> tokens) {
		State state = State.START;
		for (Token token : tokens) {
			State next = token.m_category == Category.CAT_COMMENT ? state : next(state, token);
			if (next == null) {
				token.m_err_state = ErrorState.Erroneous;
				next = token.m_lexem.equals(";") ? State.START : state;
			}
			state = next;
		}
		return state;
	}

	/**
	 * @return the state after the token, or null where the token may not stand
	 */
	private static State next(State state, Token token) {
		String word = token.m_num == KEYWORD || token.m_num == OPERATOR ? token.m_lexem.toUpperCase(Locale.ENGLISH) : "";
		boolean operand = token.m_num == IDENTIFIER || token.m_num == STRING || token.m_num == INTEGER;
		boolean comparison = List.of("=", "<>", "<", ">", "<=", ">=").contains(word);
		switch (state) {
		case START:
			return word.equals("SELECT") ? State.ITEM : token.m_num == EOF ? State.START : null;
		case ITEM:
			return operand || word.equals("*") ? State.ITEM_END : null;
		case ITEM_END:
			return word.equals(",") ? State.ITEM : word.equals("FROM") ? State.TABLE : null;
		case TABLE:
			return token.m_num == IDENTIFIER ? State.TABLE_END : null;
		case TABLE_END:
			return word.equals("WHERE") ? State.LEFT : word.equals("ORDER") ? State.BY : word.equals(";") ? State.START : null;
		case LEFT:
			return operand ? State.COMPARISON : null;
		case COMPARISON:
			return comparison ? State.RIGHT : null;
		case RIGHT:
			return operand ? State.CONDITION_END : null;
		case CONDITION_END:
			return word.equals("AND") || word.equals("OR") ? State.LEFT
					: word.equals("ORDER") ? State.BY : word.equals(";") ? State.START : null;
		case BY:
			return word.equals("BY") ? State.ORDER_ITEM : null;
		case ORDER_ITEM:
			return token.m_num == IDENTIFIER ? State.ORDER_END : null;
		default:
			return word.equals(",") ? State.ORDER_ITEM : word.equals(";") ? State.START : null;
		}
	}

	/**
	 * Splits the source into tokens, each with its 1-based line and column, and ends them with
	 * "#EOF#" one past the last character.
	 */
	private static List<Token> scan(String source) {
		List<Token> tokens = new ArrayList<>();
		int line = 1;
		int lineStart = 0;
		int i = 0;
		while (i < source.length()) {
			char c = source.charAt(i);
			int start = i;
			if (c == '\n') {
				line++;
				lineStart = ++i;
				continue;
			} else if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			Category category;
			int num;
			boolean erroneous = false;
			if (source.startsWith("--", i)) {
				while (i < source.length() && source.charAt(i) != '\n' && source.charAt(i) != '\r') {
					i++;
				}
				category = Category.CAT_COMMENT;
				num = OTHER;
			} else if (c == '\'') {
				i = source.indexOf('\'', i + 1);
				// a string runs to the end of its line at most; an unterminated one is an error
				int end = source.indexOf('\n', start);
				if (i < 0 || (end >= 0 && i > end)) {
					i = end < 0 ? source.length() : end;
					erroneous = true;
				} else {
					i++;
				}
				category = Category.CAT_LITERAL;
				num = STRING;
			} else if (Character.isDigit(c)) {
				while (i < source.length() && Character.isDigit(source.charAt(i))) {
					i++;
				}
				category = Category.CAT_LITERAL;
				num = INTEGER;
			} else if (isNamePart(c)) {
				while (i < source.length() && isNamePart(source.charAt(i))) {
					i++;
				}
				boolean keyword = KEYWORDS.contains(source.substring(start, i).toUpperCase(Locale.ENGLISH));
				category = keyword ? Category.CAT_KEYWORD : Category.CAT_IDENTIFIER;
				num = keyword ? KEYWORD : IDENTIFIER;
			} else {
				i += source.startsWith("<>", i) || source.startsWith("<=", i) || source.startsWith(">=", i) ? 2 : 1;
				erroneous = ",;=<>*".indexOf(c) < 0;
				category = Category.CAT_OPERATOR;
				num = erroneous ? OTHER : OPERATOR;
			}
			tokens.add(new Token(source.substring(start, i), num, line, start - lineStart + 1, category,
					erroneous ? ErrorState.Erroneous : ErrorState.Correct));
		}
		tokens.add(new Token("#EOF#", EOF, line, source.length() - lineStart + 1, Category.CAT_OPERATOR, ErrorState.Correct));
		return tokens;
	}

	/**
	 * @return where the word that ends at the offset starts
	 */
	static int wordStart(String source, int offset) {
		int start = offset;
		while (start > 0 && isNamePart(source.charAt(start - 1))) {
			start--;
		}
		return start;
	}

	private static boolean isNamePart(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}
}
