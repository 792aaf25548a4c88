/*
 * Immutable record of one highlighted identifier span: its length, whether it is erroneous, and
 * the parser token, which is null when the syntax service does not store tokens.
 */
package com.sap.rnd.ui.syntaxcoloring;

import com.sap.rnd.rndrt.Token;

public class SyntaxHighlightIdentifier implements ISyntaxHighlightIdentifier {

	private final boolean isErrorToken;
	private final int length;
	private final Token token;

	public SyntaxHighlightIdentifier(int length, boolean isErrorToken, Token token) {
		this.isErrorToken = isErrorToken;
		this.length = length;
		this.token = token;
	}
	public int getLength() {
		return length;
	}

	public boolean isErrorToken() {
		return isErrorToken;
	}
	
	/**
	 * Puts the length and a dash in front of Object's default form.
	 */
	public String toString() {
		return length + "-" + super.toString();
	}
	
	public Token getToken() {
		return token;
	}

}
