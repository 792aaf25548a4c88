/*
 * Adapts the plug-in's word completion to the example's view. It hands the base class the view's
 * parser, resolver and preference store, answers its hooks with fixed values, and lets the mode
 * decide how proposals appear. getCompletions ignores triggers at whitespace or a separator. For
 * other triggers it passes the callback the result of the monitor overload, with code minings in
 * MINING mode and drawing on top otherwise. The word to replace is found with
 * ExampleParser.wordStart, so a word here is the same run of letters, digits and underscores the
 * parser scans as a name.
 */
package com.sap.rnd.example;

import com.sap.rnd.rndrt.IPadFileResolver;
import com.sap.rnd.rndrt.IRndParser;
import com.sap.rnd.ui.wordcompletion.RndCodeMiningCompletion;
import com.sap.rnd.ui.wordcompletion.RndCompletionProposal;
import com.sap.rnd.ui.wordcompletion.RndWordCompletion;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.texteditor.AbstractTextEditor;

/**
 * Word completion of the example's view: completes the word before the caret with what the parser
 * offers there, shown as a drawn box, as code minings or in a dialog.
 */
public class ExampleWordCompletion extends RndWordCompletion {

	/**
	 * Also returned by getCompleteWordCommandId and compared in
	 * canShowCompletionWithLastExecutedCommand.
	 */
	public static final String COMPLETE_WORD_COMMAND = "com.sap.rnd.example.completeWord"; //$NON-NLS-1$
	/**
	 * Key of the boolean preference that switches completion on; isWordCompletionPreferenceOn
	 * reads it and PreferenceInitializer defaults it to true.
	 */
	public static final String PREFERENCE = "wordCompletion"; //$NON-NLS-1$
	/** The preference node that holds the property and the usage counts. */
	public static final String PREFERENCE_NODE = "com.sap.rnd.example"; //$NON-NLS-1$

	/**
	 * Switches word completion on by default.
	 */
	public static class PreferenceInitializer extends AbstractPreferenceInitializer {
		@Override
		public void initializeDefaultPreferences() {
			// Only the default scope is written, so a value stored in the instance scope of the
			// same node wins when a scoped store reads it.
			DefaultScope.INSTANCE.getNode(PREFERENCE_NODE).putBoolean(PREFERENCE, true);
		}
	}

	/**
	 * BOX draws proposals on top of the text, MINING shows them as code minings with a toolbar,
	 * and DIALOG draws on top but answers true to showCompletionInDialog; SourceView picks one
	 * from its -completion argument.
	 */
	public enum Mode {
		BOX, MINING, DIALOG
	}

	/**
	 * Kept only to answer getParser and getPadFileResolver.
	 */
	private final IRndParser parser;
	private final IPadFileResolver resolver;
	/**
	 * The store is also passed to the base class.
	 */
	private final IPreferenceStore store;
	private final Mode mode;

	public ExampleWordCompletion(ISourceViewer viewer, IRndParser parser, IPadFileResolver resolver,
			IPreferenceStore store, Mode mode, RndCodeMiningCompletion mining) {
		// No editor is passed, so the completion is tied to the viewer alone; mining is null
		// except in MINING mode.
		super((AbstractTextEditor) null, viewer, store, true, mining);
		this.parser = parser;
		this.resolver = resolver;
		this.store = store;
		this.mode = mode;
	}

	@Override
	protected String getKeywordCompletionPreferenceProperty() {
		return PREFERENCE;
	}

	@Override
	protected String getCompleteWordCommandId() {
		return COMPLETE_WORD_COMMAND;
	}

	@Override
	protected boolean isWordCompletionPreferenceOn() {
		// With the scoped store that SourceView passes, the default of true from
		// PreferenceInitializer applies until the user sets a value.
		return store.getBoolean(getKeywordCompletionPreferenceProperty());
	}

	@Override
	protected int getEmptyTextChangedEventDelay() {
		return 300;
	}

	@Override
	protected IRndParser getParser() {
		return parser;
	}

	@Override
	protected IPadFileResolver getPadFileResolver() {
		return resolver;
	}

	@Override
	protected void getInputSourceForCompletion(int caretOffset, String[] retSource, int[] retLength) {
		// The source ends at the caret, so text after the caret cannot change what the parser
		// offers; both outputs are one-element arrays filled in place, and the length equals the
		// caret offset.
		retSource[0] = sourceViewer.getDocument().get().substring(0, caretOffset);
		retLength[0] = caretOffset;
	}

	@Override
	protected boolean isCodeCompletionBoxVisible() {
		return false;
	}

	@Override
	protected Token getTokenToBeReplacedDuringInsertion(int caretOffset, String wordToBeAdded) {
		// For a document "SELECT a FROM t WH" with the caret at 18, wordStart walks back over "WH"
		// to 16, giving a token at 16 of length 2.
		int start = ExampleParser.wordStart(sourceViewer.getDocument().get(), caretOffset);
		return new Token(start, caretOffset - start);
	}

	/**
	 * Taking a completion with the key, which runs the complete-word command, offers the next one.
	 */
	@Override
	protected boolean canShowCompletionWithLastExecutedCommand(String lastExecutedCommandId) {
		// A null last command also lets the completion show.
		return lastExecutedCommandId == null || lastExecutedCommandId.equals(COMPLETE_WORD_COMMAND);
	}

	/**
	 * Offers the most used completion first.
	 */
	@Override
	protected String selectBestCompletionWord(int offset, IDocument doc, List<String> completions,
			String completionWordCandidate) {
		// The list is sorted in place and its first entry taken, so get(0) needs at least one
		// completion.
		sort(completions);
		return completions.get(0);
	}

	@Override
	protected void getCompletions(Job job, IProgressMonitor monitor, String source, int line, int column,
			int triggerOffsetOfEditorDocument, boolean triggerAtWhitespaceOrSeparator,
			ICompletionAvailableCallback3 callback, Object uiData) {
		// A trigger at whitespace or a separator gets no callback at all.
		if (!triggerAtWhitespaceOrSeparator) {
			callback.completionAvailable(getCompletions(monitor, source, line, column, triggerOffsetOfEditorDocument),
					null, true, mode == Mode.MINING ? UIMode.CODE_MINING : UIMode.DRAW_ON_TOP);
		}
	}

	@Override
	protected boolean showCompletionInDialog(RndCompletionProposal completion,
			Object completionType, UIMode uiMode) {
		// Only DIALOG mode uses the dialog, whatever proposal or UI mode is passed.
		return mode == Mode.DIALOG;
	}

	@Override
	protected boolean showToolbarWhenPredictiveCodeCompletionIsVisible() {
		// The toolbar appears only together with code minings.
		return mode == Mode.MINING;
	}
}
