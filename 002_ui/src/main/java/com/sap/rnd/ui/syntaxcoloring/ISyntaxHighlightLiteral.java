/*
 * Highlight token that also reports which kind of literal it is.
 */
package com.sap.rnd.ui.syntaxcoloring;

public interface ISyntaxHighlightLiteral extends ISyntaxHighlightToken {
	
	public SyntaxHighlightLiteral.LiteralKind getKind();
	
}
