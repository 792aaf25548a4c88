package com.sap.rnd.ui.syntaxcoloring;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;

/**
 * Rule based scanner that adds accessors for retrieving internal data
 *
 */
public class RndRuleBasedScanner extends RuleBasedScanner {
	
	/**
	 * Exposes RuleBasedScanner's protected state to rules. getRules returns the internal array
	 * itself, not a copy.
	 */
	public int getOffset() {
		return fOffset;
	}
	
	public IDocument getDocument() {
		return fDocument;
	}

	public IRule[] getRules() {
		return fRules;
	}

	public int getRangeEnd() {
		return fRangeEnd;
	}
}
