/*
 * Builds the presentation reconciler that colors an Rnd source viewer. A rule-based scanner with a
 * single word rule feeds a damager/repairer, and the same word rule, backed by a syntax service
 * over the parser, is handed to the reconciler. createReconciler fixes the order: scanner and rule
 * first, then the rules are installed, then the reconciler, then the damager/repairer that needs
 * both. Every protected step is an override point; the anonymous rule and reconciler forward their
 * hooks back to this factory, so subclasses change behavior by overriding factory methods. The
 * default hooks return null or false, and the color tokens come from RndSyntaxColorProvider.
 */
package com.sap.rnd.ui.syntaxcoloring;

import com.sap.rnd.rndrt.IPadFileResolver;
import com.sap.rnd.rndrt.IRndParser;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.graphics.Font;

public class RndPresentationReconcilerFactory {

	/**
	 * Create a text color reconciler for the source viewer. 
	 * @param sourceViewer source editor
	 * @param parser rnd parser
	 * @param resolver pad file resolver
	 * @return reconciler
	 */
	public RndPresentationReconciler createReconciler(final ISourceViewer sourceViewer, IRndParser parser, final IPadFileResolver resolver) {
		
		RndRuleBasedScanner scanner = createRuleBasedScanner();
		RndColoringWordRule wordRule = createRndColoringWordRule(sourceViewer, parser);
		
		// The word rule is installed on the scanner before the damager/repairer wraps that
		// scanner.
		setRules(scanner, wordRule);
		 
		final RndPresentationReconciler reconciler = createRndPresentationReconciler(sourceViewer, resolver, wordRule);
		 
		// The damager/repairer needs both the scanner and the reconciler, so it is built last. One
		// instance serves as damager and repairer, and only for the default content type.
		RndDamageRepairer dr = createRndDamageRepairer(sourceViewer, scanner, reconciler);
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
		
		return reconciler;
	}

	protected void setRules(RndRuleBasedScanner scanner, RndColoringWordRule wordRule) {
		// Replaces any rules on the scanner with just the word rule; override to install more
		// rules.
		scanner.setRules(new IRule[] { wordRule } );
	}

	protected RndDamageRepairer createRndDamageRepairer(final ISourceViewer sourceViewer, RndRuleBasedScanner scanner, final RndPresentationReconciler reconciler) {
		return new RndDamageRepairer(scanner, reconciler, sourceViewer);
	}

	/**
	 * Creates an instance of {@link RndPresentationReconciler}. Override this method if instances
	 * of {@link RndPresentationReconcilerUsingTextChangeListener} should be created.
	 */
	protected RndPresentationReconciler createRndPresentationReconciler(final ISourceViewer sourceViewer, final IPadFileResolver resolver, RndColoringWordRule wordRule) {
		// Going by the subclass constructors' parameter order, the trailing flags set
		// doNotWaitForSynchronizableDocumentForSyntaxHighlight to true and
		// doSyntaxHighlightInMainThread to false. Region extension is routed back to this factory.
		return new RndPresentationReconciler(wordRule, sourceViewer, resolver, true, false) {
			@Override
			protected IRegion extendSourceToValidCode(IDocument document, IRegion region) {
				return RndPresentationReconcilerFactory.this.extendSourceToValidCode(document, region);
			}
		};
	}

	/**
	 * Ignores the incoming region and returns the whole document, so each pass covers all text: a
	 * 120-character document gives Region(0, 120) whatever region came in.
	 */
	protected IRegion extendSourceToValidCode(IDocument document, IRegion region) {
		return new Region(0, document.getLength());
	}

	protected RndColoringWordRule createRndColoringWordRule(ISourceViewer sourceViewer, IRndParser parser) {
		// The six tokens go in the order default, keyword, string literal, number literal,
		// comment, error, and a fresh syntax service is made for each rule. Each overridden hook
		// delegates to the matching factory method, so subclasses of the factory, not of the rule,
		// supply the behavior.
		return new RndColoringWordRule(getDefaultToken(), getKeywordToken(), getStringLiteralToken(), getNumberLiteralToken(), getCommentToken(), getErrorToken(), sourceViewer, createRndSourceSyntaxService(parser)) {
			@Override
			protected boolean shouldStopAtCharacterIfIdentNotFound(char ch) {
				return RndPresentationReconcilerFactory.this.shouldRndWordRuleStopAtGivenCharacter(ch);
			}
			
			@Override
			protected Annotation createAnnotation(int start, int end,
					ISyntaxHighlightToken token, boolean isError,
					boolean isStringLiteral, boolean isNumberLiteral,
					boolean isIdentifier) {
				return RndPresentationReconcilerFactory.this.createAnnotation(start, end, token, isError, isStringLiteral, isNumberLiteral, isIdentifier);
			}
			
			@Override
			protected IToken getTokenOnNoIdentifierFound(
					RndRuleBasedScanner scanner, String buffer,
					boolean endOfDocument) {
				return RndPresentationReconcilerFactory.this.getColoringTokenOnNoIdentifierFound(scanner, buffer, endOfDocument);
			}
			
			@Override
			protected IToken getPresentationTokenForIdentifier(
					ISyntaxHighlightToken identifier, int start, int end) {
				return RndPresentationReconcilerFactory.this.getPresentationTokenForIdentifier(identifier,start,end);
			}
		};
	}
	
	/**
	 * Default hook returns null.
	 */
	protected IToken getPresentationTokenForIdentifier(ISyntaxHighlightToken identifier, int start, int end) {
		return null;
	}

	/**
	 * Default hook returns null, so no annotation is supplied from here.
	 */
	protected Annotation createAnnotation(int start, int end,
			ISyntaxHighlightToken token, boolean isError,
			boolean isStringLiteral, boolean isNumberLiteral, boolean isIdentifier) {
		return null;
	}

	/**
	 * Default hook returns null.
	 */
	protected IToken getColoringTokenOnNoIdentifierFound(RndRuleBasedScanner scanner, String buffer, boolean endOfDocument) {
		return null;
	}

	/**
	 * Default answers false for every character.
	 */
	protected boolean shouldRndWordRuleStopAtGivenCharacter(char ch) {
		return false;
	}

	/**
	 * Passes storeRndToken() so the service keeps parser tokens on its highlight objects unless a
	 * subclass returns false.
	 */
	protected RndSourceSyntaxService createRndSourceSyntaxService(IRndParser parser) {
		return new RndSourceSyntaxService(parser,storeRndToken());
	}

	protected boolean storeRndToken() {
		return true;
	}

	/**
	 * Each token getter builds a new Token on every call, with the color looked up at that moment
	 * from RndSyntaxColorProvider.
	 */
	protected IToken getCommentToken() {
		return new Token(new TextAttribute(RndSyntaxColorProvider.getCommentColor()));
	}

	protected IToken getErrorToken() {
		return new Token(new TextAttribute(RndSyntaxColorProvider.getErrorColor()));
	}

	protected IToken getStringLiteralToken() {
		return new Token(new TextAttribute(RndSyntaxColorProvider.getStringLiteralColor()));
	}

	protected IToken getNumberLiteralToken() {
		return new Token(new TextAttribute(RndSyntaxColorProvider.getNumberLiteralColor()));
	}

	protected IToken getKeywordToken() {
		// The style is copied from the font's first FontData so the attribute's style flags agree
		// with the font. A null font, or any exception while reading the font data, leaves style
		// 0, which is SWT.NORMAL.
		Font font = getKeywordFont();
		int style = 0;
		try {
			if (font != null) {
				style = font.getFontData()[0].getStyle();
			}
		} catch (Exception e) {
			style = 0;
		}
		return new Token(new TextAttribute(RndSyntaxColorProvider.getKeywordColor(), null, style, font));
	}

	/**
	 * The default null gives keyword tokens style 0 and no font of their own.
	 */
	protected Font getKeywordFont() {
		return null;
	}

	protected IToken getDefaultToken() {
		return new Token(new TextAttribute(RndSyntaxColorProvider.getDefaultColor()));
	}

	/**
	 * Override point; createReconciler hands the returned scanner to both setRules and the
	 * damager/repairer.
	 */
	protected RndRuleBasedScanner createRuleBasedScanner() {
		return new RndRuleBasedScanner();
	}
}
