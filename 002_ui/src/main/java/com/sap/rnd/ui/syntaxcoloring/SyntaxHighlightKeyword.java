/*
 * Immutable record of one keyword or operator span, with the same fields as
 * SyntaxHighlightIdentifier. The token is null when the syntax service does not store tokens.
 */
package com.sap.rnd.ui.syntaxcoloring;

import com.sap.rnd.rndrt.Token;

public class SyntaxHighlightKeyword implements ISyntaxHighlightKeyword {

	private final boolean isErrorToken;
	private final int length;
	private final Token token;

	/**
	 * literalLength is the span length in characters; the syntax service passes the lexem length.
	 */
	public SyntaxHighlightKeyword(int literalLength, boolean isErrorToken, Token token) {
		this.isErrorToken = isErrorToken;
		this.length = literalLength;
		this.token = token;
		
	}
	public int getLength() {
		return length;
	}

	public boolean isErrorToken() {
		return isErrorToken;
	}
	
	public String toString() {
		return length + "-" + super.toString();
	}
	
	public Token getToken() {
		return token;
	}

}
