/*
 * Marks a highlight token as a keyword; adds no members.
 */
package com.sap.rnd.ui.syntaxcoloring;

public interface ISyntaxHighlightKeyword extends ISyntaxHighlightToken {

}
