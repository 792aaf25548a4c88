package com.sap.rnd.rndrt;

/**
 * The category of a token.
 */
public enum Category {
	CAT_IDENTIFIER, CAT_LITERAL, CAT_OPERATOR, CAT_COMMENT, CAT_MAYBE_KEYWORD, CAT_KEYWORD;

	public boolean isKeyword() {
		return this == CAT_KEYWORD;
	}
}
