/*
 * Common view of a highlighted token: error flag, length and parser token.
 */
package com.sap.rnd.ui.syntaxcoloring;

import com.sap.rnd.rndrt.Token;

public interface ISyntaxHighlightToken {

	public boolean isErrorToken();

	public int getLength();

	public Token getToken();

}
