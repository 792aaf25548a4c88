package com.sap.rnd.ui.syntaxcoloring;

/**
 * A syntax highlight identifier. Keep in mind that an identifier may actually be a code-path such
 * as class-name->static-var.
 */
public interface ISyntaxHighlightIdentifier extends ISyntaxHighlightToken {

}
