package com.sap.rnd.ui.wordcompletion;

import com.sap.rnd.rndrt.IPadFileResolver;
import com.sap.rnd.rndrt.IRndParser;
import com.sap.rnd.ui.internal.Activator;
import com.sap.rnd.ui.internal.wordcompletion.CountComparator;
import com.sap.rnd.ui.internal.wordcompletion.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IExecutionListener;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.Trigger;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.link.LinkedModeModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.keys.IBindingService;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.osgi.framework.FrameworkUtil;

/**
 * Class for handling Word Completion operations on a Source Viewer.
 */
public abstract class RndWordCompletion {

	/**
	 * The kind of user action reported to listeners when a completion is hidden.
	 */
	public static enum UserAction {
		ESC_KEY, OTHER_KEY, OTHER
	}

	public static enum UIMode {
		/**
		 *
		 * @see RndCodeMiningCompletion
		 */
		CODE_MINING, DRAW_ON_TOP
	}

	/**
	 * Texts for the completion dialog: shell title, title area heading and message.
	 */
	public static record TitleAreaDialogTexts(String dialogTitle, String title, String message) {
	}

	/** The source viewer. */
	protected ISourceViewer sourceViewer;

	/** Indicates whether the completion box is visible */
	protected final boolean[] completionBoxIsVisible = new boolean[1];

	/** Caret offset for completion. */
	private int caretOffsetForCompletion = -1;

	/** The text for word completion. */
	protected final String[] currentCompletionWord = new String[1];

	/**
	 * Indicates whether the next modification to text in model is not relevant for
	 * word completions
	 */
	protected final boolean[] nextTextChangeEventIrrelevant = new boolean[1];

	/** Holds completions for previously completed word. */
	protected final List<String>[] lastCompletions = new ArrayList[1];

	/**
	 * Listens to word completion. The listeners are notified if a completion is
	 * shown
	 */
	protected ListenerList<Object> wordCompletionListeners;

	/** The paint listener. */
	protected PaintListener paintListener;

	/** The completion box bounds. */
	protected final Rectangle[] completionBoxBounds = new Rectangle[1];

	/** The caret offset at word completion time. */
	protected final int[] caretOffsetAtWordCompletionTime = new int[1];

	/** The focus listener to hide word completion. */
	private FocusAdapter focusListenerToHideWordCompletion;

	/** The mouse listener for word completion. */
	private MouseListener mouseListener;

	/** The enabled. */
	private boolean enabled = true;

	/**
	 * Comparator to sort completions by usage.
	 */
	private CountComparator countComparator = null;

	/**
	 * May be null. A document set to the class via the document object that was
	 * passed to the constructor of {@link RndWordCompletion}.
	 */
	protected IDocument documentViaConstructor = null;

	/**
	 * @see #RndWordCompletion(AbstractTextEditor, ISourceViewer, IPreferenceStore,
	 *      boolean, RndCodeMiningCompletion)
	 */
	private RndCodeMiningCompletion mining = null;

	/**
	 * @see #triggerCompletion(int, boolean)
	 */
	private boolean ignoreNextTrigger = false;

	/**
	 * @see #triggerCompletion(int, boolean)
	 */
	protected boolean doNotTriggerAtWhitespaceOrSeparator = true;

	/**
	 * Holds the command id of the command that was last executed. This information
	 * can be used to determine if a completion should be displayed or not.
	 */
	private String lastExecutedCommandId = null;
	/**
	 * The last shown proposal. Hidden listeners are notified only while it is non-null.
	 */
	private RndCompletionProposal lastProposal = null;
	/**
	 * Text inserted piece by piece from the current proposal. It is reset when the proposal is
	 * hidden.
	 */
	private String priorInsertedCompletion = "";

	/**
	 * @param editor       an editor, may be null
	 * @param sourceViewer the source viewer
	 * @param store        the store
	 */
	public RndWordCompletion(final AbstractTextEditor editor, final ISourceViewer sourceViewer,
			final IPreferenceStore store) {
		// Without a provider or an input, no document is taken from the editor.
		if (editor != null) {
			IDocumentProvider dp = editor.getDocumentProvider();
			IEditorInput input = editor.getEditorInput();
			if (dp != null && input != null)
				this.documentViaConstructor = dp.getDocument(input);
		}
		this.sourceViewer = sourceViewer;
	}

	/**
	 * @param editor          an editor, may be null
	 * @param sourceViewer    the source viewer
	 * @param store           the store
	 * @param sortCompletions sort completions by count (only if a store is given)
	 */
	public RndWordCompletion(final AbstractTextEditor editor, final ISourceViewer sourceViewer,
			final IPreferenceStore store, final boolean sortCompletions) {
		this(editor, sourceViewer, store);
		// Usage sorting needs a store, so without one completions keep their order.
		if (sortCompletions && store != null) {
			countComparator = new CountComparator(store);
		}
	}

	/**
	 * @param document        a document
	 * @param sourceViewer    the source viewer
	 * @param store           the store
	 * @param sortCompletions sort completions by count (only if a store is given)
	 */
	public RndWordCompletion(final IDocument document, final ISourceViewer sourceViewer, final IPreferenceStore store,
			final boolean sortCompletions) {
		// The cast selects the editor overload. The document given here replaces the one taken
		// from an editor.
		this((AbstractTextEditor) null, sourceViewer, store, sortCompletions);
		this.documentViaConstructor = document;
	}

	/**
	 * @param editor          an editor, may be null
	 * @param sourceViewer    the source viewer
	 * @param store           the store
	 * @param sortCompletions sort completions by count (only if a store is given)
	 * @param mining          an instance of {@link RndCodeMiningCompletion} if
	 *                        code mining is to be used. Pass <code>null</code> not
	 *                        to use code mining.
	 */
	public RndWordCompletion(final AbstractTextEditor editor, final ISourceViewer sourceViewer,
			final IPreferenceStore store, final boolean sortCompletions, final RndCodeMiningCompletion mining) {
		this(editor, sourceViewer, store, sortCompletions);
		this.mining = mining;
	}

	/**
	 * @return property for preferences store
	 */
	protected abstract String getKeywordCompletionPreferenceProperty();

	/**
	 * Returns a command ID for completing a word, this id is used to determine key
	 * bindings to activate this feature.
	 *
	 * @return the command id
	 */
	protected abstract String getCompleteWordCommandId();

	/**
	 * null means no such command is passed to code mining.
	 */
	protected String getAcceptWordCommandId() {
		return null;
	}

	protected String getAcceptLineCommandId() {
		return null;
	}

	protected String getDiscardCommandId() {
		return null;
	}

	protected String getShowPreferencesCommandId() {
		return null;
	}

	protected String getContextId() {
		return null;
	}

	/**
	 * Returns the client specific preference.
	 *
	 * @return true, if is preference turned on.
	 */
	protected abstract boolean isWordCompletionPreferenceOn();

	/**
	 * Empty text changed event delay. In ms.
	 *
	 * @return the delay
	 */
	protected abstract int getEmptyTextChangedEventDelay();

	/**
	 * Gets the parser.
	 *
	 * @return the parser
	 */
	protected abstract IRndParser getParser();

	/**
	 * Gets the pad file resolver.
	 *
	 * @return the pad file resolver
	 */
	protected abstract IPadFileResolver getPadFileResolver();

	/**
	 * Gets the input source for completion.
	 *
	 * @param caretOffset caret offset
	 * @param retSource   receives the source to compute completions for
	 * @param retLength   receives the offset of the caret within "retSource"
	 */
	protected abstract void getInputSourceForCompletion(int caretOffset, String[] retSource, int[] retLength);

	/**
	 * Say true if other kind of code completion box is visible at this time and we
	 * should clear word completion box.
	 *
	 * @return true, if is other completion box visible
	 */
	protected abstract boolean isCodeCompletionBoxVisible();

	/**
	 * Sort.
	 *
	 * @param completions the completions
	 */
	protected void sort(final List<String> completions) {
		if (countComparator != null)
			Collections.sort(completions, countComparator);
	}

	/**
	 * Gets the token to be replaced during insertion.
	 *
	 * @param caretOffset the caret offset
	 * @return the token to be replaced during insertion
	 */
	protected abstract Token getTokenToBeReplacedDuringInsertion(int caretOffset, final String wordToBeAdded);

	/**
	 * Hide word completion.
	 */
	public void hideWordCompletionPopup() {
		// Mining is hidden first. Setting the marker to -1 and redrawing removes the drawn box.
		if (mining != null)
			mining.hideCompletion(this, sourceViewer);
		caretOffsetForCompletion = -1;
		completionBoxIsVisible[0] = false;
		if (sourceViewer == null)
			return;
		StyledText tw = sourceViewer.getTextWidget();
		if (tw == null)
			return;
		tw.redraw();
	}

	/**
	 * Dispose.
	 */
	public void dispose() {
		// Once the viewer is cleared, the command listener removes itself and triggerCompletion
		// returns null.
		this.documentViaConstructor = null;
		this.sourceViewer = null;
		if (this.countComparator != null)
			this.countComparator.dispose();
		if (this.mining != null)
			this.mining.dispose();
	}

	/**
	 * Adds the keyword completion listener.
	 */
	public void addKeywordCompletionListener() {
		if (sourceViewer == null)
			return;
		StyledText tw = sourceViewer.getTextWidget();
		if (tw != null) {
			tw.addVerifyKeyListener(new VerifyKeyListener() {

				public void verifyKey(final VerifyEvent event) {

					// Key handling applies only while the drawn box is visible. Mining mode leaves
					// completionBoxIsVisible false.
					if (completionBoxIsVisible[0]) {

						List<KeyStroke> keyStrokes = null;
						final List<KeyStroke> userKeyStrokes = new ArrayList<KeyStroke>();
						final List<KeyStroke> systemKeyStrokes = new ArrayList<KeyStroke>();
						IBindingService service = PlatformUI.getWorkbench().getService(IBindingService.class);
						Binding[] bindings = service.getBindings();
						for (Binding binding : bindings) {
							ParameterizedCommand command = binding.getParameterizedCommand();

							if (command != null) {
								String commandId = command.getId();
								if (commandId != null && commandId.equals(getCompleteWordCommandId())) {
									TriggerSequence sequence = binding.getTriggerSequence();
									Trigger[] triggers = sequence.getTriggers();
									if (triggers != null) {
										for (Trigger trigger : triggers) {
											if (trigger instanceof KeyStroke) {
												int type = binding.getType();
												if (Binding.SYSTEM == type)
													systemKeyStrokes.add((KeyStroke) trigger);
												else if (Binding.USER == type)
													userKeyStrokes.add((KeyStroke) trigger);
												else
													throw new IllegalStateException();
											}
										}
									}
								}
							}
						}
						// User bindings for the completion command replace the system ones
						// completely.
						if (userKeyStrokes.size() > 0)
							keyStrokes = userKeyStrokes;
						else
							keyStrokes = systemKeyStrokes;

						boolean doKeywordCompl = false;
						for (KeyStroke ks : keyStrokes) {
							// A key matches when its natural key is pressed with any overlapping
							// modifier or with none. For example, a Ctrl+Space binding also
							// matches a plain Space, and a binding without modifiers matches only
							// when no modifier is held.
							if (event.keyCode == ks.getNaturalKey()
									&& ((event.stateMask & ks.getModifierKeys()) > 0 || event.stateMask == 0)) {

								doKeywordCompl = true;
							}
						}

						if (event.keyCode == SWT.ESC) {
							caretOffsetForCompletion = -1;
							sourceViewer.getTextWidget().redraw();
						} else if (doKeywordCompl)
							doCompletWord(sourceViewer, event);

						// Keys that produce no character keep the box, except a plain Up arrow.
						// ESC produces a character, so it always reaches the hiding code below.
						if (event.character == 0) {
							if (!isUpKeyPressed(event))
								return;
						}
						caretOffsetForCompletion = -1;
						completionBoxIsVisible[0] = false;
						sourceViewer.getTextWidget().redraw();

					}
				}

				private boolean isUpKeyPressed(final VerifyEvent event) {

					KeyStroke UP = KeyStroke.getInstance(SWT.ARROW_UP);

					if (event.keyCode == UP.getNaturalKey() && event.stateMask == UP.getModifierKeys())
						return true;
					return false;
				}
			});
		}

		addFocusListenerToHideWordCompletion(sourceViewer.getTextWidget());
		addMouseClickListenerForWordCompletion(sourceViewer.getTextWidget());

		sourceViewer.getTextWidget().addKeyListener(getWordCompletionKeyListener());
		final ICommandService cs = PlatformUI.getWorkbench().getAdapter(ICommandService.class);
		if (cs != null) {
			cs.addExecutionListener(new IExecutionListener() {

				public void notHandled(final String commandId, final NotHandledException exception) {
				}

				public void postExecuteSuccess(final String commandId, final Object returnValue) {
					// After dispose() clears the viewer, the listener removes itself on the next
					// command. The same happens once the widget is disposed.
					if (sourceViewer == null) {
						cs.removeExecutionListener(this);
						return;
					}
					StyledText tw = sourceViewer.getTextWidget();
					if (tw == null || tw.isDisposed()) {
						cs.removeExecutionListener(this);
						return;
					}
					// A paste into the focused visible editor is queued like a whitespace trigger.
					// It therefore skips the blank-source check in the job.
					if ("org.eclipse.ui.edit.paste".equals(commandId) && tw.isVisible() && tw.isFocusControl()) {
						int offset = tw.getCaretOffset();
						timerExecRunnable.addOffset(offset, true);
						Display.getDefault().timerExec(getEmptyTextChangedEventDelay(), timerExecRunnable);
					}
				}

				public void postExecuteFailure(final String commandId, final ExecutionException exception) {
				}

				public void preExecute(final String commandId, final ExecutionEvent event) {
					// Recorded before every command. A non-null id suppresses showing a completion
					// until the next timer run resets it.
					lastExecutedCommandId = commandId;
				}
			});
		}
	}

	/**
	 * Adds the mouse click listener for word completion. The listener gets
	 * triggered on mouse click at "completionBoxBounds"
	 *
	 * @param textWidget the styled text
	 */
	private void addMouseClickListenerForWordCompletion(final StyledText textWidget) {

		if (textWidget == null)
			return;
		// Installed at most once per instance, and removed again when the widget is disposed.
		if (mouseListener != null)
			return;
		mouseListener = new MouseListener() {
			public void mouseUp(final MouseEvent e) {
			}

			public void mouseDown(final MouseEvent e) {
				if (completionBoxIsVisible[0]) {
					// A click inside the box inserts at the caret offset saved when the box was
					// painted. A click elsewhere only hides it.
					if (completionBoxBounds[0] != null && completionBoxBounds[0].contains(e.x, e.y)) {
						int offset = caretOffsetAtWordCompletionTime[0];
						((StyledText) e.widget).setCaretOffset(offset);
						doCompletWord(sourceViewer, null);
						caretOffsetForCompletion = -1;
						completionBoxIsVisible[0] = false;
						sourceViewer.getTextWidget().redraw();
					} else {
						caretOffsetForCompletion = -1;
						sourceViewer.getTextWidget().redraw();
					}
				}
			}

			public void mouseDoubleClick(final MouseEvent e) {
				mouseDown(e);
			}
		};
		textWidget.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(final DisposeEvent e) {
				((StyledText) e.widget).removeMouseListener(mouseListener);
			}
		});
		textWidget.addMouseListener(mouseListener);
	}

	/**
	 * Adds the focus listener to text widget to hide word completion. The listener
	 * gets triggered on losing focus.
	 *
	 * @param textWidget the styled text
	 */
	private void addFocusListenerToHideWordCompletion(final StyledText textWidget) {
		if (textWidget == null)
			return;
		if (focusListenerToHideWordCompletion != null)
			return;
		focusListenerToHideWordCompletion = new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent e) {
				super.focusLost(e);
				if (completionBoxIsVisible[0])
					hideWordCompletionPopup();
			}
		};
		textWidget.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(final DisposeEvent e) {
				((StyledText) e.widget).removeFocusListener(focusListenerToHideWordCompletion);
			}
		});
		textWidget.addFocusListener(focusListenerToHideWordCompletion);
	}

	/**
	 * The Class Token.
	 */
	public static class Token {

		/** The offset. */
		public int offset;

		/** The length. */
		public int length;

		/**
		 * Instantiates a new token.
		 *
		 * @param offset the offset
		 * @param length the length
		 */
		public Token(final int offset, final int length) {
			this.offset = offset;
			this.length = length;
		}
	}

	/**
	 * @param wordToBeAdded
	 */
	protected void incrementWord(final String wordToBeAdded) {
		if (this.countComparator != null)
			this.countComparator.increment(wordToBeAdded);
	}

	/**
	 * Completes the word by filling the editor with the chosen word starting from
	 * the last delimiter.
	 *
	 * @param event the verify event, may be null
	 */
	public void doCompletWord(final ISourceViewer sourceViewer, final VerifyEvent event) {
		if (currentCompletionWord[0] == null)
			return;
		try {
			StyledText widget = sourceViewer.getTextWidget();
			IDocument document = sourceViewer.getDocument();

			int caretOffset = widget.getCaretOffset();
			String wordToBeAdded = currentCompletionWord[0];
			if (countComparator != null) {
				// The count is incremented before the replacement token is resolved. It is also
				// incremented when getTokenToBeReplacedDuringInsertion then returns null.
				incrementWord(getWordToBeAddedForCounter(caretOffset, getCompletionWordInPreferredCase(wordToBeAdded)));
			}

			Token token = getTokenToBeReplacedDuringInsertion(caretOffset, wordToBeAdded);
			if (token == null)
				return;
			if (currentCompletionWord[0] != null) {
				// The flag is set before document.replace so that the change this replace fires
				// can be recognized as not caused by typing.
				nextTextChangeEventIrrelevant[0] = true;
				document.replace(token.offset, token.length, currentCompletionWord[0]);
				// With an empty token, nothing was selected for replacement, so the caret is moved
				// past the inserted word. A token at offset 0 puts the caret right after the word.
				if (token.length == 0)
					widget.setCaretOffset(widget.getCaretOffset() + currentCompletionWord[0].length());
				if (token.offset == 0)
					widget.setCaretOffset(currentCompletionWord[0].length());
				// The English locale keeps upper-casing independent of the default locale, for
				// example the Turkish dotted and dotless i.
				String currentCompletionWordInUpperCase = currentCompletionWord[0].toUpperCase(Locale.ENGLISH);
				if (lastCompletions != null && lastCompletions[0] != null) {
					// Every entry equal to the inserted word, ignoring case, is removed, and then
					// the list is checked again. Because removeIgnoringCase deletes all matches,
					// the second pass always takes the other branch. For example, after inserting
					// "FROM" from ["FROM", "FROM TABLE"], "FROM TABLE" is offered next.
					while (true) {
						if (!containsIgnoringCase(lastCompletions[0], currentCompletionWordInUpperCase)) {
							// Usage ordering counts the text after the first blank, so "FROM
							// TABLE" ranks by the usage of "TABLE".
							sortBasedOnUsageAndRemoveFirstKeyowrd(lastCompletions[0]);
							for (String possibleCompletion : lastCompletions[0]) {
								if (startsWithIgnoringCase(possibleCompletion, currentCompletionWordInUpperCase)) {
									possibleCompletion = beforeShowNextCompletionImmediately(currentCompletionWordInUpperCase,
											possibleCompletion);
									String fPossibleCompletion = possibleCompletion;
									// Set before the async show, so the key-driven trigger that
									// follows this insertion is swallowed and does not replace the
									// follow-up completion.
									ignoreNextTrigger = true;
									Display.getDefault().asyncExec(new Runnable() {
										@Override
										public void run() {
											showCompletion(widget, getCompletionWordInPreferredCase(fPossibleCompletion));
										}
									});
									break;
								}
							}
							break;
						} else
							removeIgnoringCase(lastCompletions[0], currentCompletionWordInUpperCase);
					}
				}
				// Consuming the key stops the completion key from also being typed into the
				// editor.
				if (event != null)
					event.doit = false;
			}
		} catch (BadLocationException e) {
			Activator.log(e);
		}
	}

	private boolean startsWithIgnoringCase(final String possibleCompletion, final String currentCompletionWordInUpperCase) {
		if (possibleCompletion == null || currentCompletionWordInUpperCase == null)
			return false;
		return (possibleCompletion.toUpperCase(Locale.ENGLISH))
				.startsWith((currentCompletionWordInUpperCase.toUpperCase(Locale.ENGLISH)));
	}

	private void removeIgnoringCase(final List<String> list, final String currentCompletionWordInUpperCase) {
		if (list.size() > 0)
			for (int i = list.size() - 1; i >= 0; i--) {
				String entry = list.get(i);
				if (entry.equalsIgnoreCase(currentCompletionWordInUpperCase))
					list.remove(i);
			}
	}

	/**
	 * @param currentCompletionWordInUpperCase
	 * @param possibleCompletion
	 */
	protected String beforeShowNextCompletionImmediately(final String currentCompletionWordInUpperCase,
			final String possibleCompletion) {
		return possibleCompletion;
	}

	protected void sortBasedOnUsageAndRemoveFirstKeyowrd(final List<String> list) {
		if (countComparator != null)
			Collections.sort(list, new Comparator<String>() {
				@Override
				public int compare(final String o1, final String o2) {
					String first = removeFirstWord(o1);
					String second = removeFirstWord(o2);
					// Negating the comparison sorts by descending usage count.
					return -countComparator.getCount(first).compareTo(countComparator.getCount(second));
				}

				/**
				 * @param o1
				 * @return the text after the first blank, or the text itself
				 */
				private String removeFirstWord(String o1) {
					int ind = o1.indexOf(" ");
					// Only a blank after the first character splits. A leading blank leaves the
					// text unchanged.
					if (ind > 0)
						o1 = o1.substring(ind + 1);
					return o1;
				}
			});
	}

	/**
	 * @param wordToBeAdded
	 */
	protected String getWordToBeAddedForCounter(final int caretOffset, final String wordToBeAdded) {
		return wordToBeAdded;
	}

	/**
	 * This runs on the UI thread and drops the completion if the document stamp, the caret in
	 * model coordinates, or a selection changed since the job started. The latch opens in every
	 * case.
	 */
	private CountDownLatch showCompletionInUi(final StyledText textWidget, final RndCompletionProposal completionText,
			Object completionType, final IDocument document, final long beforeModStamp, final int beforeOffset,
			final boolean isFirstResult, final UIMode uiMode) {
		final CountDownLatch latch = new CountDownLatch(1);
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					if (document instanceof IDocumentExtension4) {
						final long mod = ((IDocumentExtension4) document).getModificationStamp();
						if (mod != beforeModStamp) {
							return;
						}
					}

					int currentCaretOffset = textWidget.getCaretOffset();
					// beforeOffset is a model offset, so the widget caret is converted before
					// comparing.
					if (sourceViewer instanceof ITextViewerExtension5)
						currentCaretOffset = ((ITextViewerExtension5) sourceViewer)
								.widgetOffset2ModelOffset(currentCaretOffset);
					if (currentCaretOffset != beforeOffset)
						return;
					Point selRange = textWidget.getSelectionRange();
					if (selRange != null && selRange.y > 0)
						return;

					showCompletion(textWidget, completionText, completionType, isFirstResult, uiMode);
				} finally {
					latch.countDown();
				}
			}
		});
		return latch;
	}

	private void onCompletionInsertedInternal(final String insertedSnippet, final Object completionType,
			final RndCompletionProposal completion, final int caretOffset, final String priorInsertion) {
		notifyCompletionInsertionListeners(insertedSnippet, completion, caretOffset, priorInsertion);
		onCompletionInserted(insertedSnippet, completionType, caretOffset);
		// This passes the field, not the parameter. At the only call site both hold the same
		// value.
		onCompletionInserted(insertedSnippet, completion, caretOffset, priorInsertedCompletion);
	}

	/**
	 * @param insertedSnippet
	 * @param completionType
	 * @param modelOffset
	 */
	protected void onCompletionInserted(final String insertedSnippet, final Object completionType,
			final int modelOffset) {

	}

	/**
	 * @param insertedSnippet
	 * @param completion
	 * @param modelOffset
	 */
	protected void onCompletionInserted(final String insertedSnippet, final RndCompletionProposal completion,
			final int modelOffset) {

	}

	/**
	 * @param insertedSnippet
	 * @param completion
	 * @param modelOffset
	 * @param priorSnippet
	 */
	protected void onCompletionInserted(final String insertedSnippet, final RndCompletionProposal completion,
			final int modelOffset, final String priorSnippet) {
		onCompletionInserted(insertedSnippet, completion, modelOffset);
	}

	/**
	 * Shows the chosen completion at the caret location.
	 *
	 * @param textWidget     the text widget
	 * @param completionText the completion text
	 */
	public void showCompletion(final StyledText textWidget, final String completionText, final boolean isFirstResult) {
		showCompletion(textWidget, completionText, null, isFirstResult, UIMode.CODE_MINING);
	}

	/**
	 * @param textWidget
	 * @param completionText
	 * @param completionType
	 * @param isFirstResult
	 * @param uiMode
	 */
	public void showCompletion(final StyledText textWidget, final String completionText, final Object completionType,
			final boolean isFirstResult, final UIMode uiMode) {
		showCompletion(textWidget, new DefaultCompletionProposal(completionText), completionType, isFirstResult, uiMode);
	}

	/**
	 * @param textWidget
	 * @param completion
	 * @param completionType
	 * @param isFirstResult
	 * @param uiMode
	 */
	public void showCompletion(final StyledText textWidget, final RndCompletionProposal completion,
			final Object completionType, final boolean isFirstResult, final UIMode uiMode) {

		// Show completion only if the last executed command allows it
		if (!canShowCompletionWithLastExecutedCommand(lastExecutedCommandId))
			return;

		String completionText = null;
		if (completion != null)
			completionText = completion.getCompletionContent();

		final int caretOffset = textWidget.getCaretOffset();

		// Mining mode sets the caret marker to -1, so the drawn box never paints at the same time
		// as the mining display.
		if (UIMode.CODE_MINING.equals(uiMode) && mining != null) {
			this.currentCompletionWord[0] = completionText;
			caretOffsetForCompletion = -1;

			String rest = completionText;
			Token token = getTokenToBeReplacedDuringInsertion(caretOffset, completionText);
			// rest is the part not typed yet. Completion "SELECT" with a 3-character token ("SEL")
			// gives "ECT". The token length must not exceed the completion length.
			if (token != null && completionText != null)
				rest = completionText.substring(token.length);
			if (rest != null) {
				lastProposal = completion;

				if (showCompletionInDialog(completion, completionType, uiMode))
					showCompletionViaDialog(sourceViewer, caretOffset, rest, completion, completionType, uiMode);
				else {
					mining.showCompletion(this, isFirstResult, sourceViewer, caretOffset, rest,
							getCompleteWordCommandId(),
							getAcceptWordCommandId(),
							getAcceptLineCommandId(), getDiscardCommandId(), getShowPreferencesCommandId(),
							getContextId(), new RndCodeMiningCompletion.InsertRunnable() {
								@Override
								public void run(final int offset, final String str) {

									incrementWord(str.toUpperCase(Locale.ENGLISH));

									// Listeners get the text inserted before this piece. It is
									// appended only afterwards and accumulates until
									// notifyCompletionHiddenListeners resets it.
									onCompletionInsertedInternal(str, completionType, completion, offset,
											priorInsertedCompletion);
									priorInsertedCompletion = priorInsertedCompletion + str;

									showNextCompletionInMining(textWidget, completion, caretOffset);
								}
							});
					notifyCompletionDisplayListeners(completionText, uiMode, completion, rest);
				}
			}
		} else {

			this.currentCompletionWord[0] = completionText;
			String rest = completionText;
			Token token = getTokenToBeReplacedDuringInsertion(caretOffset, completionText);
			if (token != null && completionText != null)
				rest = completionText.substring(token.length);

			notifyCompletionDisplayListeners(completionText, uiMode, completion, rest);

			currentCompletionWord[0] = completionText;

			final Display display = Display.getDefault();
			caretOffsetForCompletion = caretOffset;

			if (showCompletionInDialog(completion, completionType, uiMode)) {
				Token token2 = getTokenToBeReplacedDuringInsertion(caretOffset, completionText);
				String rest2 = completionText;
				if (token2 != null && completionText != null)
					rest2 = completionText.substring(token2.length);
				showCompletionViaDialog(this.sourceViewer, caretOffset, rest2, completion, completionType, uiMode);
				return;
			}

			// One paint listener per instance reads the shared one-element arrays. Later calls
			// only update that state and redraw.
			if (paintListener == null) {
				paintListener = new PaintListener() {
					public void paintControl(final PaintEvent e) {

						int caretOffset = textWidget.getCaretOffset();
						// Visibility of the box is tied to caretOffsetForCompletion. Caret offsets
						// are never negative, so setting that field to -1 and redrawing is how
						// every other path hides the box. Moving the caret away also hides it on
						// the next paint and clears the shown word.
						if (caretOffset != caretOffsetForCompletion) {
							if (completionBoxIsVisible[0]) {
								completionBoxIsVisible[0] = false;
								currentCompletionWord[0] = null;
							}
							return;
						}
						if (currentCompletionWord[0] == null)
							return;

						GC gc = e.gc;
						Point textExtent = gc.textExtent(currentCompletionWord[0]);

						Rectangle bounds = textWidget.getCaret().getBounds();
						int x = bounds.x;
						int y = bounds.y + bounds.height;

						Rectangle textWidgetBounds = textWidget.getBounds();
						// The box flips above the caret when drawing below would pass the widget
						// bottom with a 1.5-line margin. With text height 16, caret bottom at 400
						// and widget bottom at 430, 400 + 16 + 24 = 440 > 430, so it is drawn at
						// caret top minus 16.
						if (y + textExtent.y + 1.5 * textExtent.y > textWidgetBounds.y + textWidgetBounds.height)
							y = bounds.y - textExtent.y;

						gc.setBackground(getBackgroundColor(display));
						// The box is 10 px wider than the text. The text is drawn with a 5 px
						// inset and corner radius 4.
						gc.fillRoundRectangle(x, y, textExtent.x + 10, textExtent.y, 4, 4);
						gc.setForeground(getForegroundColor(display));

						Font font = getFont(display);

						if (font != null)
							gc.setFont(font);
						gc.drawString(currentCompletionWord[0], x + 5, y, true);

						// These bounds and the caret offset are what the mouse listener uses to
						// detect a click on the box and to restore the caret before inserting.
						completionBoxBounds[0] = new Rectangle(x, y, textExtent.x + 10, textExtent.y);
						caretOffsetAtWordCompletionTime[0] = textWidget.getCaretOffset();
						completionBoxIsVisible[0] = true;
					}
				};
				textWidget.addPaintListener(paintListener);
			}
			textWidget.redraw();
		}
	}

	/**
	 * @param uiMode
	 * @return true if the completion should be shown in a dialog
	 */
	protected boolean showCompletionInDialog(RndCompletionProposal completion, Object completionType, UIMode uiMode) {
		// Overriding implementations return true to show the completion in a read-only dialog
		// instead of the box or mining.
		return false;
	}

	@SuppressWarnings("restriction")
	private class MultiLineTextDialog extends TitleAreaDialog {
		private final String completion;
		private IDialogSettings dialogSettings;
		private final TitleAreaDialogTexts texts;
		private final UIMode uiMode;
		private final RndCompletionProposal completionProposal;

		/**
		 * @param parentShell
		 */
		public MultiLineTextDialog(final Shell parentShell, final String completion, final TitleAreaDialogTexts texts,
				final UIMode uiMode, final RndCompletionProposal completionProposal) {
			super(parentShell);
			this.completion = completion;
			this.texts = texts;
			this.uiMode = uiMode;
			this.completionProposal = completionProposal;
		}

		@Override
		public int open() {
			// Display listeners are notified on open with an empty remainder, because the dialog
			// shows the whole text.
			notifyCompletionDisplayListeners(completion, uiMode, completionProposal, "");
			return super.open();
		}

		@Override
		protected void configureShell(final Shell newShell) {
			super.configureShell(newShell);
			newShell.setText(texts.dialogTitle);
		}

		@Override
		protected boolean isResizable() {
			return true;
		}

		@Override
		protected IDialogSettings getDialogBoundsSettings() {
			// Dialog bounds are kept in a settings section named after this class, created on
			// first use.
			if (dialogSettings == null) {
				final IDialogSettings settings = PlatformUI.getDialogSettingsProvider(FrameworkUtil.getBundle(getClass()))
						.getDialogSettings();
				dialogSettings = DialogSettings.getOrCreateSection(settings, getClass().getName());
			}
			return dialogSettings;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.OK_ID, Messages.RndWordCompletion_accept_xbut, true);
			createButton(parent, IDialogConstants.CANCEL_ID, Messages.RndWordCompletion_discard_xbut, false);
		}

		@Override
		protected int getShellStyle() {
			return super.getShellStyle() | SWT.RESIZE | SWT.MAX | SWT.MIN;
		}

		@Override
		protected Control createDialogArea(final Composite parent) {
			final Composite area = (Composite) super.createDialogArea(parent);
			setTitle(texts.title);
			setMessage(texts.message);
			final Text text = new Text(area, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
			final GridData gridData = new GridData(GridData.FILL_BOTH);
			text.setLayoutData(gridData);

			// Read-only. The text is inserted only on OK, which is labelled as accept.
			text.setEditable(false);

			text.setText(completion);
			text.setFocus();

			return area;
		}
	}

	/**
	 * @param completionType
	 */
	private void showCompletionViaDialog(final ISourceViewer sourceViewer, final int caretOffset, final String rest,
			final RndCompletionProposal completionProposal, final Object completionType, final UIMode uiMode) {
		String completion = rest;

		// An empty or null remainder opens no dialog and notifies nobody.
		if (completion == null || completion.length() == 0)
			return;
		StyledText tw = sourceViewer.getTextWidget();
		int line = tw.getLineAtOffset(caretOffset);
		int lineOffset = tw.getOffsetAtLine(line);

		String linePrefix = "";

		// The line prefix is the line text up to the caret, because getText includes its end. For
		// "abc|" with the caret at lineOffset + 3, getText(lineOffset, lineOffset + 2) gives
		// "abc". With only one character before the caret, the prefix stays empty.
		int endOffset = caretOffset;
		if (endOffset > lineOffset)
			endOffset--;
		if (endOffset > lineOffset)
			linePrefix = tw.getText(lineOffset, endOffset);

		final TitleAreaDialogTexts texts = getCompletionDialogTitle(completionType, uiMode);
		final MultiLineTextDialog dialog = new MultiLineTextDialog(Display.getDefault().getActiveShell(),
				linePrefix + completion, texts, uiMode, completionProposal);
		int dialogReturn = dialog.open();
		if (dialogReturn == Window.OK) {
			try {
				// The document is changed at the model offset, while the caret is set in widget
				// coordinates.
				int modelOffset = caretOffset;
				if (sourceViewer instanceof ProjectionViewer) {
					ProjectionViewer pv = (ProjectionViewer) sourceViewer;
					modelOffset = pv.widgetOffset2ModelOffset(caretOffset);
				}
				final IDocument document = sourceViewer.getDocument();
				document.replace(modelOffset, 0, completion);
				sourceViewer.getTextWidget().setCaretOffset(caretOffset + completion.length());
				sourceViewer.revealRange(modelOffset + completion.length(), 0);
				notifyCompletionInsertionListeners(completion, completionProposal, modelOffset, "");
			} catch (BadLocationException e) {
				Activator.log(e);
			}
		} else if (dialogReturn == Window.CANCEL)
			notifyCompletionHiddenListeners(RndWordCompletion.UserAction.OTHER);
	}

	/**
	 * @param completionType
	 * @param uiMode
	 */
	protected TitleAreaDialogTexts getCompletionDialogTitle(Object completionType, UIMode uiMode) {
		return new TitleAreaDialogTexts(Messages.RndWordCompletion_completion_dialog_title_xtit,
				Messages.RndWordCompletion_completion_title_xtit,
				Messages.RndWordCompletion_completion_dialog_message_xmsg);
	}

	/**
	 * Returns <code>true</code> if a word completion may be shown after the given
	 * last executed command. Otherwise <code>false</code> is returned if completion
	 * should be suppressed.
	 *
	 * @param lastExecutedCommandId The last executed command, or <code>null</code>
	 *                              if none was executed since the last trigger.
	 * @return <code>true</code> if a word completion may be shown or
	 *         <code>false</code> if it should be suppressed
	 */
	protected boolean canShowCompletionWithLastExecutedCommand(final String lastExecutedCommandId) {
		// null means no command ran since the last timer run. Overriding implementations may allow
		// more ids.
		if (lastExecutedCommandId == null)
			return true;
		/*
		 * Classes extending RndWordCompletion may override this method and add
		 * additional commands for which a completion box may still be displayed.
		 */
		return false;
	}

	/**
	 * Shows the completion at pointer location.
	 *
	 * @param textWidget     the text widget
	 * @param completionText the completion text
	 */
	public void showCompletion(final StyledText textWidget, final String completionText) {
		showCompletion(textWidget, new DefaultCompletionProposal(completionText), null, true, UIMode.DRAW_ON_TOP);
	}

	/**
	 * Shows the next matching completion after an insertion in code mining mode or
	 * triggers a new completion if there is none.
	 */
	private void showNextCompletionInMining(final StyledText textWidget, final RndCompletionProposal completionText,
			final int caretOffset) {

		// This is the mining counterpart of the chaining in doCompletWord. If no stored completion
		// extends the inserted word, a new completion is requested at the caret, flagged as a
		// whitespace trigger.
		String completionContent = completionText.getCompletionContent();
		if (completionContent == null)
			return;
		String currentCompletionWordInUpperCase = completionText.getCompletionContent().toUpperCase(Locale.ENGLISH);

		if (lastCompletions != null && lastCompletions[0] != null) {
			while (true) {
				if (!containsIgnoringCase(lastCompletions[0], currentCompletionWordInUpperCase)) {
					sortBasedOnUsageAndRemoveFirstKeyowrd(lastCompletions[0]);
					for (String possibleCompletion : lastCompletions[0]) {
						if (startsWithIgnoringCase(possibleCompletion, currentCompletionWordInUpperCase)) {
							possibleCompletion = beforeShowNextCompletionImmediately(currentCompletionWordInUpperCase,
									possibleCompletion);

							ignoreNextTrigger = true;
							final String fPossibleCompletion = possibleCompletion;
							Display.getDefault().asyncExec(new Runnable() {
								@Override
								public void run() {
									String completionWithCasing = getCompletionWordInPreferredCase(fPossibleCompletion);
									showCompletion(textWidget, completionWithCasing);
								}
							});
							return;
						}
					}
					triggerCompletion(textWidget.getCaretOffset(), true);
					return;
				} else
					removeIgnoringCase(lastCompletions[0], currentCompletionWordInUpperCase);
			}
		}
	}

	private boolean containsIgnoringCase(final List<String> list, final String currentCompletionWordInUpperCase) {
		for (String s : list) {
			if (s != null && s.equalsIgnoreCase(currentCompletionWordInUpperCase)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the font.
	 *
	 * @param display the display
	 * @return the font
	 */
	protected Font getFont(final Display display) {
		return null;
	}

	/**
	 * Gets the foreground color.
	 *
	 * @param display the display
	 * @return the foreground color
	 */
	protected Color getForegroundColor(final Display display) {
		// Default box colors, white text on black.
		return display.getSystemColor(SWT.COLOR_WHITE);
	}

	/**
	 * Gets the background color.
	 *
	 * @param display the display
	 * @return the background color
	 */
	protected Color getBackgroundColor(final Display display) {
		return display.getSystemColor(SWT.COLOR_BLACK);
	}

	/**
	 * Will be notified on word completion popup.
	 */
	public static interface IWordCompletionListener {

		/**
		 * @param completion
		 */
		void wordCompletionShown(String completion);
	}

	/**
	 * Will be notified on word completion popup with also emitting info about
	 * remaining completion.
	 *
	 */
	public static interface IWordCompletionListener2 {

		/**
		 * @param completion
		 * @param remaining  <p>
		 *                   Remaining completion is the part of the completion that
		 *                   is not provided by user. It can be the completion that
		 *                   is completely included or the remaining part after user
		 *                   already entered a few characters of the completion
		 *                   proposal. <br>
		 *                   In the latter case when the user has entered the first
		 *                   few letters, this <code>remaining</code> will contain
		 *                   the remaining part that is shown in the box. E.g in the
		 *                   completion box <b><i>user|completion_10</i> </b> {user
		 *                   typed} and {completion_10 ghost text},
		 *                   <code>remaining.equals("completion_10")</code>
		 *                   </p>
		 */
		void wordCompletionShown(String completion, String remaining);
	}

	/**
	 * Will be notified on word completion popup with also emitting info about
	 * remaining completion and UI component (box, mining).
	 *
	 */
	@Deprecated
	public static interface IWordCompletionListener3 {

		/**
		 * @param completion
		 * @param uiMode
		 */
		void wordCompletionShown(String completion, RndCompletionProposal completionProposal, UIMode uiMode);

		/**
		 * @param completionProposal
		 * @param userAction
		 */
		void wordCompletionHidden(RndCompletionProposal completionProposal, UserAction userAction);
	}

	/**
	 * Will be notified on word completion popup with also emitting info about
	 * remaining completion and UI component (box, mining).
	 *
	 */
	public static interface IWordCompletionListener4 {

		/**
		 * @param completion
		 * @param uiMode
		 */
		void wordCompletionShown(String completion, RndCompletionProposal completionProposal, UIMode uiMode);

		/**
		 * @param completionProposal
		 * @param userAction
		 */
		void wordCompletionHidden(RndCompletionProposal completionProposal, UserAction userAction);

		/**
		 * @param completion
		 */
		void wordCompletionInserted(String completion, RndCompletionProposal completionProposal, int modelOffset,
				final String priorInsertedCompletion);
	}

	/**
	 * Adds the word completion listener and notifies the listeners if a completion
	 * is shown.
	 *
	 * @param listener the IWordCompletionListener
	 */
	public void addWordCompletionListener(final IWordCompletionListener listener) {
		if (wordCompletionListeners == null)
			wordCompletionListeners = new ListenerList<Object>();
		wordCompletionListeners.add(listener);
	}

	/**
	 * Adds the word completion listener and notifies the listeners if a completion
	 * is shown.
	 *
	 * @param listener the IWordCompletionListener
	 */
	public void addWordCompletionListener(final IWordCompletionListener2 listener) {
		if (wordCompletionListeners == null)
			wordCompletionListeners = new ListenerList<Object>();
		wordCompletionListeners.add(listener);
	}

	/**
	 * Adds the word completion listener and notifies the listeners if a completion
	 * is shown.
	 *
	 * @param listener the IWordCompletionListener
	 */
	public void addWordCompletionListener(final IWordCompletionListener3 listener) {
		if (wordCompletionListeners == null)
			wordCompletionListeners = new ListenerList<Object>();
		wordCompletionListeners.add(listener);
	}

	/**
	 * Adds the word completion listener and notifies the listeners if a completion
	 * is shown.
	 *
	 * @param listener the IWordCompletionListener
	 */
	public void addWordCompletionListener(final IWordCompletionListener4 listener) {
		if (wordCompletionListeners == null)
			wordCompletionListeners = new ListenerList<Object>();
		wordCompletionListeners.add(listener);
	}

	/** The key listener that triggers word completion. */
	KeyListener wordCompletionTextListener;

	/**
	 * Returns the <code>KeyListener</code>.
	 *
	 * @return the <code>KeyListener</code>
	 */
	private KeyListener getWordCompletionKeyListener() {
		if (this.wordCompletionTextListener == null) {
			this.wordCompletionTextListener = new KeyAdapter() {

				private String getText(final StyledText st, final int start, final int end) {
					if (st == null || st.isDisposed())
						return null;
					int contentLength = st.getCharCount();
					// StyledText.getText(start, end) includes end, and both ends must lie inside
					// the content. start == end returns one character.
					if (start < 0 || start >= contentLength || end < 0 || end >= contentLength || start > end)
						return null;
					return st.getText(start, end);
				}

				@Override
				public void keyPressed(final KeyEvent e) {

					if (!enabled)
						return;

					if (isCodeCompletionBoxVisible())
						// already a code completion box is visible -> word completion not fired
						return;

					if (isIgnoredKeyCode(e.keyCode, SWT.CONTROL, SWT.MOD1, SWT.MOD3, SWT.MOD4, SWT.ALT, SWT.ALT_GR, SWT.ESC,
							SWT.ARROW_DOWN, SWT.ARROW_UP, SWT.ARROW_LEFT, SWT.ARROW_RIGHT, SWT.PAGE_DOWN, SWT.PAGE_UP,
							SWT.HOME, SWT.END, SWT.PRINT_SCREEN))
						return;
					if (isFunctionKey(e.keyCode))
						return;
					if (e.character == 0 && (e.keyCode == SWT.SHIFT || e.keyCode == SWT.COMMAND))
						// only modifier key has been pressed -> ignore
						return;

					boolean triggerAtWhitespaceOrSeparator = false;

					if (e.character == ' ' || e.character == '\t' || e.character == '\r' || e.character == '\n')
						triggerAtWhitespaceOrSeparator = true;

					StyledText textWidget = sourceViewer.getTextWidget();

					// Any selected text suppresses triggering.
					if (textWidget.getSelectionCount() > 0)
						return;
					int offset = textWidget.getCaretOffset();
					if (e.character == SWT.BS) {
						// Backspace inspects the character before the caret. At offset 0 it
						// inspects the first character instead.
						int off2 = offset;
						if (off2 > 0)
							off2--;
						String t = getText(textWidget, off2, off2);
						if (t != null && isSeparatorOrWhitespace(t))
							triggerAtWhitespaceOrSeparator = true;
					} else if (e.character == SWT.DEL) {
						String t = getText(textWidget, offset, offset);
						if (t != null && isSeparatorOrWhitespace(t))
							triggerAtWhitespaceOrSeparator = true;
					} else if (e.character != 0) {
						if (isSeparatorOrWhitespace(Character.toString(e.character)))
							triggerAtWhitespaceOrSeparator = true;
					}
					// With the default true, typing whitespace or a separator, or deleting one,
					// never starts a completion.
					if (doNotTriggerAtWhitespaceOrSeparator && triggerAtWhitespaceOrSeparator)
						return;

					timerExecRunnable.addOffset(offset, triggerAtWhitespaceOrSeparator);
					// Because the same runnable instance is passed again, SWT reschedules the one
					// pending timer rather than adding a second one. Fast typing therefore fires
					// once after the delay, while every pressed offset stays queued in the
					// runnable.
					Display.getDefault().timerExec(getEmptyTextChangedEventDelay(), timerExecRunnable);
				}

				private boolean isIgnoredKeyCode(final int keyCode, final int... ignoredKeyCodes) {
					// A zero entry never matches, so a modifier constant that is 0 cannot suppress
					// key code 0.
					for (int ignoredKeyCode : ignoredKeyCodes)
						if (ignoredKeyCode != 0 && ignoredKeyCode == keyCode)
							return true;
					return false;
				}

				/**
				 * @param t
				 * @return true if <code>t</code> is a separator or blank
				 */
				private boolean isSeparatorOrWhitespace(final String t) {
					return isSeparator(t) || t.trim().length() == 0;
				}

				/**
				 * @param keyCode
				 * @return true for the keys F1 to F20
				 */
				private boolean isFunctionKey(final int keyCode) {
					if (keyCode != SWT.F1 && keyCode != SWT.F2 && keyCode != SWT.F3 && keyCode != SWT.F4
							&& keyCode != SWT.F5 && keyCode != SWT.F6 && keyCode != SWT.F7 && keyCode != SWT.F8
							&& keyCode != SWT.F9 && keyCode != SWT.F10 && keyCode != SWT.F11 && keyCode != SWT.F12
							&& keyCode != SWT.F13 && keyCode != SWT.F14 && keyCode != SWT.F15 && keyCode != SWT.F16
							&& keyCode != SWT.F17 && keyCode != SWT.F18 && keyCode != SWT.F19 && keyCode != SWT.F20)
						return false;
					return true;
				}
			};
		}
		return wordCompletionTextListener;
	}

	/**
	 * @param t
	 * @return true if <code>t</code> is a separator
	 */
	protected boolean isSeparator(final String t) {
		return ".".equals(t) || ",".equals(t);
	}

	/**
	 * This holds one queued trigger: the widget caret offset at key time and whether whitespace or
	 * a separator caused it.
	 */
	private static final class OffsetAndTriggerAtWhitespaceOrSeparator {

		private final int offset;
		private final boolean triggerAtWhitespaceOrSeparator;

		public OffsetAndTriggerAtWhitespaceOrSeparator(final int offset,
				final boolean triggerAtWhitespaceOrSeparator) {
			this.offset = offset;
			this.triggerAtWhitespaceOrSeparator = triggerAtWhitespaceOrSeparator;
		}
	}

	/**
	 * This collects the offsets typed during one timer delay and triggers them when the delay
	 * ends.
	 */
	private final class TimerExecRunnable implements Runnable {

		private final List<OffsetAndTriggerAtWhitespaceOrSeparator> offsets = new ArrayList<>();

		public void addOffset(final int offset, final boolean triggerAtWhitespaceOrSeparator) {
			this.offsets.add(new OffsetAndTriggerAtWhitespaceOrSeparator(offset, triggerAtWhitespaceOrSeparator));
		}

		@Override
		public void run() {

			// An early return here leaves the queued offsets in place. They are replayed on the
			// next run.
			if (isCodeCompletionBoxIsVisible())
				/*
				 * not use this feature if any other snippet completion is visible
				 */
				return;

			// reset so that a new completion may be displayed
			lastExecutedCommandId = null;

			// Offsets are replayed oldest first. triggerCompletion drops every offset that no
			// longer equals the caret, so usually only the latest one starts a job.
			while (offsets.size() > 0) {
				OffsetAndTriggerAtWhitespaceOrSeparator off = offsets.remove(0);
				triggerCompletion(off.offset, off.triggerAtWhitespaceOrSeparator);
			}
		}

		/**
		 * @return true if another code completion box is visible
		 */
		private boolean isCodeCompletionBoxIsVisible() {
			return RndWordCompletion.this.isCodeCompletionBoxVisible();
		}
	}

	/**
	 * One runnable per instance, shared by typing and paste. timerExec and key events both run on
	 * the UI thread, so the offset list is only touched there.
	 */
	private final TimerExecRunnable timerExecRunnable = new TimerExecRunnable();

	/**
	 * Trigger completion at <code>offset</code> for the current document.
	 * <code>null</code> is returned if completion could not be triggered here, e.g
	 * the caret offset might have changed meantime. The returned job is cancelled
	 * when the caret moves or the document changes.
	 *
	 * @param offset                         the {@link StyledText} caret offset;
	 *                                       converted to the model offset if the
	 *                                       source viewer is an
	 *                                       {@link ITextViewerExtension5
	 *                                       ITextViewerExtension5}
	 * @param triggerAtWhitespaceOrSeparator
	 * @return the job
	 */
	public Job triggerCompletion(int offset, final boolean triggerAtWhitespaceOrSeparator) {

		// This is a one-shot flag, set right before a follow-up completion is scheduled. It
		// swallows exactly one trigger, the one caused by the insertion itself, so that trigger
		// cannot replace the follow-up.
		if (ignoreNextTrigger) {
			ignoreNextTrigger = false;
			return null;
		}

		if (sourceViewer == null)
			return null;
		final StyledText textWidget = sourceViewer.getTextWidget();
		int caretOffset = textWidget.getCaretOffset();
		// The trigger was queued with the caret offset at key time. If the caret has moved during
		// the timer delay, the request is stale.
		if (offset != caretOffset)
			return null;
		Point selRange = textWidget.getSelectionRange();
		if (selRange != null && selRange.y > 0)
			return null;
		// no completion with more than one selection
		if (textWidget.getSelectionRanges().length > 2)
			return null;

		// The caret was compared in widget coordinates above. From here on the offset is a model
		// offset, the unit that showCompletionInUi later compares against.
		if (sourceViewer instanceof ITextViewerExtension5) {
			offset = ((ITextViewerExtension5) sourceViewer).widgetOffset2ModelOffset(offset);
		}

		// The document given at construction is used here; without one, the viewer's document.
		final IDocument document = this.documentViaConstructor != null ? this.documentViaConstructor
				: sourceViewer.getDocument();
		final long beforeModStamp;
		if (document instanceof IDocumentExtension4) {
			beforeModStamp = ((IDocumentExtension4) document).getModificationStamp();
		} else {
			// A stamp of -1 is only stored for documents without IDocumentExtension4. Every stamp
			// comparison below applies only to IDocumentExtension4, so this value is never
			// compared.
			beforeModStamp = -1;
		}
		if (LinkedModeModel.hasInstalledModel(document))
			/*
			 * We are in a linked mode where we do not want to allow code completions
			 */
			return null;
		final boolean isOffsetAtLastPosition = document.getLength() == offset;
		int fOffset = offset;
		Object uiData = this.calculateUIData(sourceViewer, offset);
		// The listeners are registered in the constructor, on the UI thread, before the job is
		// scheduled. Until setJob runs, a detected change only removes the listeners.
		final CancelJobListeners cancelJobListeners = new CancelJobListeners(textWidget, document, beforeModStamp);
		final Job job = new Job(Messages.RndWordCompletion_COMPLETE_WORD_XMSG) {
			protected IStatus run(final IProgressMonitor monitor) {
				try {
					String[] retSource = new String[1];
					int[] retLength = new int[1];
					getInputSourceForCompletion(fOffset, retSource, retLength);
					final String source = retSource[0];
					int length = retLength[0];
					// A blank source ends a normal trigger. A trigger at whitespace or a separator
					// goes on and leaves the decision to getCompletions.
					if (!triggerAtWhitespaceOrSeparator && (source == null || source.trim().length() == 0))
						return Status.OK_STATUS;

					Document doc = new Document(source);
					// The conversion to 1-based line and column works like this. Source "ab\ncd"
					// with length 4 gives line index 1 and line offset 3, so the column is 4 - 3 +
					// 1 = 2 and the line becomes 2.
					int line = doc.getLineOfOffset(length);
					int column = length - doc.getLineOffset(line) + 1;
					// line + 1 because line index starts with 0, but not with 1
					line = line + 1;

					getCompletions(this, monitor, source, line, column, fOffset, triggerAtWhitespaceOrSeparator,
							new ICompletionAvailableCallback4() {
								boolean isFirst = true;
								/**
								 * Latch of the first completion shown; later completions may wait for it.
								 */
								private CountDownLatch firstLatch;

								@Override
								public void completionAvailable(List<? extends RndCompletionProposal> completions,
										Object completionType, boolean doPostProcessing, final UIMode uiMode) {
									// lastCompletions is cleared on every callback. It is set
									// again only when a post-processed completion is actually
									// handed to the UI.
									lastCompletions[0] = null;

									if (completions == null)
										return;
									if (doPostProcessing)
										try {
											// Proposals are sorted alphabetically by content, with
											// null content last. The first entry is the default
											// candidate for selectBestCompletionWord.
											completions
													.sort(Comparator.comparing(RndCompletionProposal::getCompletionContent,
															Comparator.nullsLast(Comparator.naturalOrder())));

											// Only an empty list reaches identifier completion. A
											// null result returned at the top before this point.
											if (completions.size() == 0) {
												doIdentifierWordCompletionInUi(source, document, beforeModStamp);
											}

											if (completions.size() > 0) {
												String completionWord = completions.get(0).getCompletionContent();

												if (completionWord == null)
													return;

												List<String> simpleCompletions = completions.stream()
														.map(c -> c.getCompletionContent()).collect(Collectors.toList());
												completionWord = selectBestCompletionWord(fOffset, document,
														simpleCompletions, completionWord);
												if (completionWord == null)
													return;
												completionWord = getCompletionWordInPreferredCase(completionWord);

												// Nothing is shown when the source already ends with
												// the word, ignoring case. For example, source "x =
												// SELECT" and word "select" show nothing.
												if (source.toLowerCase(Locale.ENGLISH)
														.endsWith(completionWord.toLowerCase(Locale.ENGLISH)))
													return;
												// Nothing is shown when the character before the
												// trigger offset is a single quote.
												if (fOffset > 0 && fOffset - 1 < document.getLength()
														&& document.getChar(fOffset - 1) == '\'')
													return;

												// The plain contents are stored before the
												// preferred-case adjustment. doCompletWord and
												// showNextCompletionInMining walk this list to chain
												// the next completion.
												lastCompletions[0] = simpleCompletions;
												RndCompletionProposal adjustedCompletion = completions.get(0);
												// The first proposal object itself is changed to
												// carry the selected, case-adjusted word.
												adjustedCompletion.setCompletionContent(completionWord);
												// The latch is kept so that later callbacks of this
												// job can wait until this completion has been
												// handled on the UI thread.
												firstLatch = showCompletionInUi(textWidget, adjustedCompletion,
														completionType, document, beforeModStamp, fOffset, isFirst,
														uiMode);
											}
										} catch (BadLocationException e) {
											Activator.log(e);
										}
									else {
										// Completions that are not post-processed are shown as
										// delivered, first entry only. lastCompletions stays null
										// for them.
										if (completions.size() > 0) {
											long stamp = beforeModStamp;
											if (isOffsetAtLastPosition && document instanceof IDocumentExtension4
													&& firstLatch != null) {
												/*
												 * At the end of the document, accept a modification stamp that was
												 * increased by exactly one once the first completion was handled.
												 */
												try {
													// Blocks this job thread until the UI runnable of
													// the first completion has finished. The latch is
													// counted down in a finally block, so it opens even
													// when that runnable returned early without showing
													// anything.
													firstLatch.await();
												} catch (InterruptedException e) {
													Activator.log(e);
												}
												final long currentModStamp = ((IDocumentExtension4) document)
														.getModificationStamp();
												// Exactly one modification after the first
												// completion is accepted here. Any other stamp keeps
												// the original one, and showCompletionInUi then
												// drops the completion.
												if (beforeModStamp + 1 == currentModStamp) {
													stamp = currentModStamp;
												}
											}

											showCompletionInUi(textWidget, completions.get(0), completionType, document,
													stamp, fOffset, isFirst, uiMode);
										}
									}
									// The early returns above leave isFirst true. The next
									// callback is then still treated as the first result.
									isFirst = false;
								}
							}, uiData);
				} catch (BadLocationException e1) {
					Activator.log(e1);
				} finally {
					// The listeners are removed whether or not any completion was found, and also
					// after a BadLocationException.
					cancelJobListeners.removeListeners();
				}
				return Status.OK_STATUS;
			}
		};
		cancelJobListeners.setJob(job);
		job.schedule();
		return job;
	}

	/**
	 * Cancels the completion job when the caret moves or the document changes.
	 */
	static final class CancelJobListeners implements VerifyKeyListener, MouseListener, IDocumentListener {

		private Job job;
		final StyledText textWidget;
		final IDocument document;
		private final long beforeModStamp;
		private final int beforeCaretOffset;

		public CancelJobListeners(final StyledText textWidget, final IDocument document, final long beforeModStamp) {
			this.textWidget = textWidget;
			this.document = document;
			this.beforeModStamp = beforeModStamp;
			// The caret is captured on the UI thread at construction. Any later difference cancels
			// the job.
			this.beforeCaretOffset = textWidget.getCaretOffset();
			document.addDocumentListener(this);
			textWidget.addVerifyKeyListener(this);
			textWidget.addMouseListener(this);
		}

		/**
		 * @param job
		 */
		public void setJob(final Job job) {
			this.job = job;

		}

		public void removeListeners() {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					// The document outlives the widget, so it always loses the listener. A disposed
					// widget needs no removal. This also avoids touching it after disposal.
					document.removeDocumentListener(CancelJobListeners.this);
					if (textWidget.isDisposed())
						return;
					textWidget.removeVerifyKeyListener(CancelJobListeners.this);
					textWidget.removeMouseListener(CancelJobListeners.this);
				}
			};
			// Listener removal touches SWT widgets. Called from the job thread it is posted to the
			// UI thread, and on the UI thread it runs at once.
			if (Display.getCurrent() != null)
				r.run();
			else
				Display.getDefault().asyncExec(r);
		}

		private void checkAndCancelJob() {
			// The job is cancelled if the caret moved since construction or the stamp differs.
			// During documentAboutToBeChanged the stamp may still match, so documentChanged
			// catches that edit.
			if (textWidget.getCaretOffset() != beforeCaretOffset
					|| (document instanceof IDocumentExtension4)
							&& ((IDocumentExtension4) document).getModificationStamp() != beforeModStamp) {
				removeListeners();
				if (this.job != null)
					this.job.cancel();
			}

		}

		@Override
		public void mouseDoubleClick(final MouseEvent e) {
			checkAndCancelJob();
		}

		@Override
		public void mouseDown(final MouseEvent e) {
			checkAndCancelJob();
		}

		@Override
		public void mouseUp(final MouseEvent e) {
			checkAndCancelJob();
		}

		@Override
		public void verifyKey(final VerifyEvent event) {
			checkAndCancelJob();
		}

		@Override
		public void documentAboutToBeChanged(final DocumentEvent event) {
			checkAndCancelJob();
		}

		@Override
		public void documentChanged(final DocumentEvent event) {
			checkAndCancelJob();
		}
	}

	/**
	 * @param viewer
	 * @param offset
	 */
	protected Object calculateUIData(ISourceViewer viewer, int offset) {
		return null;
	}

	/**
	 * @param source the input source for which to find the completions.
	 * @param line   the line at which to find the completions.
	 * @param column the column at which to find the completions.
	 * @return the completion list
	 */

	protected List<String> getCompletions(final String source, final int line, final int column,
			final int triggerOffsetOfEditorDocument) {
		// Do nothing by default, can be overloaded
		return null;
	}

	/**
	 * Gets the completion list.
	 *
	 * @param source                        input source for which to find the
	 *                                      completions
	 * @param line                          line at which to find the completions
	 * @param column                        column at which to find the completions
	 * @param triggerOffsetOfEditorDocument offset in document at which the
	 *                                      completion was computed
	 * @return the completion list
	 */
	protected List<String> getCompletions(final IProgressMonitor monitor, final String source, final int line,
			final int column, final int triggerOffsetOfEditorDocument) {
		// Completions of an overriding implementation take precedence
		List<String> result = getCompletions(source, line, column, triggerOffsetOfEditorDocument);
		// A non-null result from the simpler overload wins, even when it is empty.
		if (result != null)
			return result;

		// When the preference is off, null is returned. The callback then ignores it and no
		// identifier completion runs.
		if (!isWordCompletionPreferenceOn())
			return null;

		IRndParser rndParser = getParser();
		if (rndParser != null) {
			return rndParser.getCompletions(getPadFileResolver(), source, line, column);
		}

		// Without a parser an empty list is returned, not null, and leads to identifier
		// completion.
		return new ArrayList<String>();
	}

	public static class DefaultCompletionProposal extends RndCompletionProposal {
		public String completionContent;
		public Object metadata;

		/**
		 * @param completionContent
		 */
		public DefaultCompletionProposal(String completionContent) {
			this.completionContent = completionContent;
		}

		@Override
		public String getCompletionContent() {
			return completionContent;
		}

		@Override
		public void setCompletionContent(String completionContent) {
			this.completionContent = completionContent;
		}

	}

	/**
	 * @param monitor
	 * @param source
	 * @param line
	 * @param column
	 * @param triggerOffsetOfEditorDocument
	 * @param uiData
	 */
	protected void getCompletions(final Job job, final IProgressMonitor monitor, final String source, final int line,
			final int column, final int triggerOffsetOfEditorDocument, final boolean triggerAtWhitespaceOrSeparator,
			final ICompletionAvailableCallback3 callback, Object uiData) {
		// Whitespace or separator triggers produce no callback at all in this default.
		if (!triggerAtWhitespaceOrSeparator) {
			List<String> result = getCompletions(monitor, source, line, column, triggerOffsetOfEditorDocument);
			callback.completionAvailable(result, null, true, UIMode.DRAW_ON_TOP);
		}
	}

	/**
	 * @param job                            the job in which the completions are
	 *                                       computed
	 * @param monitor
	 * @param source
	 * @param line
	 * @param column
	 * @param triggerOffsetOfEditorDocument
	 * @param triggerAtWhitespaceOrSeparator
	 * @param callback
	 */
	protected void getCompletions(Job job, IProgressMonitor monitor, String source, int line, int column,
			int triggerOffsetOfEditorDocument, boolean triggerAtWhitespaceOrSeparator,
			ICompletionAvailableCallback4 callback, Object uiData) {

		this.getCompletions(job, monitor, source, line, column, triggerOffsetOfEditorDocument,
				triggerAtWhitespaceOrSeparator, new ICompletionAvailableCallback3() {
					@Override
					public void completionAvailable(List<String> completions, Object completionType,
							boolean doPostProcessing, UIMode uiMode) {
						// null is passed through so that "no result" stays distinct from an empty
						// list.
						if (completions == null) {
							callback.completionAvailable(null, completionType, doPostProcessing, uiMode);
							return;
						}
						List<RndCompletionProposal> proposals = completions.stream()
								.map(r -> new DefaultCompletionProposal(r)).collect(Collectors.toList());
						callback.completionAvailable(proposals, completionType, doPostProcessing, uiMode);
					}
				}, uiData);
	}

	/**
	 * Callback signature for completions being available.
	 */
	public static interface ICompletionAvailableCallback4 {

		/**
		 * @param completion
		 * @param completionType
		 * @param doPostProcessing
		 * @param uiMode
		 */
		void completionAvailable(List<? extends RndCompletionProposal> completion, Object completionType,
				boolean doPostProcessing, UIMode uiMode);

	}

	/**
	 * Callback signature for completions being available.
	 */
	public static interface ICompletionAvailableCallback3 {

		/**
		 * @param completion
		 * @param completionType
		 * @param doPostProcessing
		 * @param uiMode
		 */
		void completionAvailable(List<String> completion, Object completionType, boolean doPostProcessing, UIMode uiMode);

	}

	/**
	 * Callback signature for completions being available.
	 */
	public static interface ICompletionAvailableCallback2 {

		/**
		 * @param completion
		 * @param doPostProcessing
		 */
		void completionAvailable(List<String> completion, boolean doPostProcessing, UIMode uiMode);
	}

	/**
	 * @param completion
	 * @return The lower or upper case version of <code>completion</code>
	 */
	protected String getCompletionWordInPreferredCase(final String completion) {
		return completion;
	}

	/**
	 * Select best completion proposal according to the source
	 *
	 * @param completions             all completions to choose from
	 * @param completionWordCandidate one of the <code>completions</code> to be
	 *                                completed.
	 *
	 * @return best completion word candidate
	 */
	protected String selectBestCompletionWord(int offset, final IDocument doc, final List<String> completions,
			final String completionWordCandidate) {
		return completionWordCandidate;
	}

	/**
	 * Called when no completions were found. The source is identified by the query
	 * {@link RndWordCompletion#getInputSourceForCompletion(int, String[], int[])}
	 *
	 * @param source   the input source
	 * @param document the document
	 */
	protected void doIdentifierWordCompletion(String source, IDocument document) {
	}

	private void doIdentifierWordCompletionInUi(final String source, final IDocument document,
			final long beforeModStamp) {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (document instanceof IDocumentExtension4) {
					final long mod = ((IDocumentExtension4) document).getModificationStamp();
					if (mod != beforeModStamp) {
						return;
					}
				}

				doIdentifierWordCompletion(source, document);
			}
		});
	}

	/**
	 * Switches completion off and hides an existing completion. If the existing
	 * completion should not be hidden, (e g when the completion was inserted) then
	 * <code>hideOldCompletion</code> should be passed as <code>false</code>
	 *
	 * @param hideOldCompletion
	 */
	public void disable(final boolean hideOldCompletion) {
		// Hiding comes before disabling, so listeners still learn that the current proposal is
		// gone. Only keyPressed checks the flag.
		if (hideOldCompletion)
			hide(RndWordCompletion.UserAction.OTHER);
		this.enabled = false;
	}

	/**
	 * @param action
	 */
	public void hide(final RndWordCompletion.UserAction action) {
		hideWordCompletionPopup();
		notifyCompletionHiddenListeners(action);
	}

	/**
	 * Switches completion back on. Can be used if disable was called before.
	 *
	 * @see #disable(boolean)
	 */
	public void enable() {
		this.enabled = true;
	}

	void notifyCompletionHiddenListeners(final RndWordCompletion.UserAction action) {
		// Hidden listeners are notified only while a proposal is current. Both the proposal and
		// the accumulated insertion are reset in every case.
		if (lastProposal != null && wordCompletionListeners != null)
			for (Object o : wordCompletionListeners.getListeners())
				if (o instanceof IWordCompletionListener3) {
					IWordCompletionListener3 listener = (IWordCompletionListener3) o;
					listener.wordCompletionHidden(lastProposal, action);
				} else if (o instanceof IWordCompletionListener4) {
					IWordCompletionListener4 listener = (IWordCompletionListener4) o;
					listener.wordCompletionHidden(lastProposal, action);
				}
		lastProposal = null;
		priorInsertedCompletion = "";
	}

	/**
	 * @param completion
	 */
	private void notifyCompletionDisplayListeners(final String completion, final RndWordCompletion.UIMode uiMode,
			final RndCompletionProposal completionProposal, final String remaining) {
		// Each listener gets only the first matching interface, checked from 2 to 4. The final
		// cast holds because the add methods accept only these four types.
		if (wordCompletionListeners != null)
			for (Object o : wordCompletionListeners.getListeners())
				if (o instanceof IWordCompletionListener2) {
					IWordCompletionListener2 listener = (IWordCompletionListener2) o;
					listener.wordCompletionShown(completion, remaining);
				} else if (o instanceof IWordCompletionListener3) {
					IWordCompletionListener3 listener = (IWordCompletionListener3) o;
					listener.wordCompletionShown(completion, completionProposal, uiMode);
				} else if (o instanceof IWordCompletionListener4) {
					IWordCompletionListener4 listener = (IWordCompletionListener4) o;
					listener.wordCompletionShown(completion, completionProposal, uiMode);
				} else {
					IWordCompletionListener listener = (IWordCompletionListener) o;
					listener.wordCompletionShown(completion);
				}
	}

	/**
	 * @param completion
	 * @param completionProposal
	 * @param modelOffset
	 */
	private void notifyCompletionInsertionListeners(final String completion, final RndCompletionProposal completionProposal,
			final int modelOffset, final String priorInsertedCompletion) {
		// Only IWordCompletionListener4 receives insertions.
		if (wordCompletionListeners != null)
			for (Object o : wordCompletionListeners.getListeners())
				if (o instanceof IWordCompletionListener4) {
					IWordCompletionListener4 listener = (IWordCompletionListener4) o;
					listener.wordCompletionInserted(completion, completionProposal, modelOffset,
							priorInsertedCompletion);
				}
	}

	protected boolean showToolbarWhenPredictiveCodeCompletionIsVisible() {
		return false;
	}
}
