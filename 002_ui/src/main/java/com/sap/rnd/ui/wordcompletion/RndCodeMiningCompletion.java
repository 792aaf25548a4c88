/*
 * Shows a suggested completion as inline code minings in an Eclipse source viewer and handles what
 * the user does while the suggestion is visible. showCompletion splits the suggestion into an
 * inline mining at the caret and a line-header mining for the lines after it. It first makes small
 * temporary document edits (line breaks, spaces) so the minings have a place to sit, and removes
 * those edits from the undo history. It then installs key, mouse, focus and selection listeners,
 * activates a key-binding context, and optionally shows a floating toolbar. hide reverses all of
 * this, so a new suggestion is always shown only after the previous one is hidden. The shared
 * state is the mining list, the anchor offsets and the removeOnHide map of temporary edits; keys
 * typed through the suggestion shift all three.
 */
package com.sap.rnd.ui.wordcompletion;

import com.sap.rnd.ui.internal.Activator;
import com.sap.rnd.ui.wordcompletion.RndWordCompletion.UserAction;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.commands.operations.DefaultOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.Trigger;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension6;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.IUndoManagerExtension;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.codemining.AbstractCodeMining;
import org.eclipse.jface.text.codemining.AbstractCodeMiningProvider;
import org.eclipse.jface.text.codemining.ICodeMining;
import org.eclipse.jface.text.codemining.LineContentCodeMining;
import org.eclipse.jface.text.codemining.LineHeaderCodeMining;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.ISourceViewerExtension5;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.util.Geometry;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandImageService;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.keys.IBindingService;

@SuppressWarnings("restriction")
public final class RndCodeMiningCompletion extends AbstractCodeMiningProvider {

	/**
	 * Callback hook that does nothing by default; insertText calls run after every insertion with
	 * the model offset and the inserted string. Because run has package access, only subclasses in
	 * this package can override it.
	 */
	public static class InsertRunnable {
		void run(int offset, String str) {

		}
	}

	/**
	 * Click handler of one mining. The mining's constructor already needs the consumer, so the
	 * mining is attached afterwards through setMining; until then a click does nothing.
	 */
	private static class ConsumerWithRndCodeMining implements Consumer<MouseEvent> {

		private IRndCodeMining mining;
		private final ISourceViewer sv;
		private final RndCodeMiningCompletion compl;

		public ConsumerWithRndCodeMining(ISourceViewer sv, RndCodeMiningCompletion compl) {
			this.compl = compl;
			this.sv = sv;
		}

		@Override
		public void accept(MouseEvent t) {
			// A click inserts the mining's full suggestion text, not just its visible label, at
			// the provider's current model offset, so every fragment of a multi-line suggestion
			// inserts the whole suggestion.
			if (mining != null) {
				compl.insertText(compl.offset, sv, mining.getText());
			}

		}

		public void setMining(IRndCodeMining mining) {
			this.mining = mining;
		}

	}

	/**
	 * Inline mining drawn inside a line. text holds the whole suggestion and is used for insertion
	 * and for grouping fragments; label is the fragment that is displayed.
	 */
	private static class RndCodeMining extends LineContentCodeMining implements IRndCodeMining {

		private String text;
		private String label;

		public RndCodeMining(String text, Position position, RndCodeMiningCompletion rndCodeMiningCompletion,
				Consumer<MouseEvent> consumer, String label) {
			super(position, true, rndCodeMiningCompletion, consumer);
			this.text = text;
			this.label = label;
		}

		@Override
		public String getText() {
			return text;
		}

		/**
		 * Label and text are always replaced together, so a mining never mixes a new label with
		 * the text of an older suggestion.
		 */
		@Override
		public void setLabel(String label, String text) {
			this.label = label;
			this.text = text;
		}

		@Override
		public String getLabel() {
			return label;
		}

	}

	/**
	 * Header mining drawn above the line that holds its position; it carries the middle lines of a
	 * multi-line suggestion. The constructor declares BadLocationException because the superclass
	 * constructor does.
	 */
	private static class RndLineHeaderCodeMining extends LineHeaderCodeMining implements IRndCodeMining {

		private String text;
		private String label;

		public RndLineHeaderCodeMining(String text, Position position, RndCodeMiningCompletion rndCodeMiningCompletion,
				Consumer<MouseEvent> consumer, String label) throws BadLocationException {
			super(position, rndCodeMiningCompletion, consumer);
			this.text = text;
			this.label = label;
		}

		@Override
		public String getText() {
			return text;
		}

		@Override
		public void setLabel(String label, String text) {
			this.label = label;
			this.text = text;
		}

		@Override
		public String getLabel() {
			return label;
		}

	}

	/**
	 * Common view of both mining kinds, so that typing through, text lookup and insertion can
	 * treat inline and header minings alike.
	 */
	public interface IRndCodeMining {

		String getText();

		public void setLabel(String label, String text);

		public String getLabel();
	}

	/**
	 * Keeps the activation together with the service that created it, so deactivateContext can
	 * hand the activation back to that same service.
	 */
	private static final class ContextServiceAndActivation {

		IContextActivation activation;
		IContextService service;

		public ContextServiceAndActivation(IContextActivation activation, IContextService service) {
			this.activation = activation;
			this.service = service;
		}
	}

	/**
	 * Live list handed to the viewer by provideCodeMinings. Index 0 is treated as the primary
	 * suggestion by getCodeMiningText and updateMiningAndInsertText; when clearExisting is false,
	 * newer minings are appended behind older ones.
	 */
	private final List<ICodeMining> codeMinings = new ArrayList<>();

	private VerifyKeyListener verifyKeyListener;
	private MouseAdapter mouseListener;
	private FocusListener focusListener;
	private ISelectionChangedListener selectionChangedListener;
	/**
	 * Set to true by showCompletion and to false as the first step of hide.
	 */
	private volatile boolean isCompletionVisible = false;
	/**
	 * Temporary insertions to delete on hide, keyed by model offset with the inserted length as
	 * value. The reversed comparator orders keys from high to low, so runRemoveOnHide deletes from
	 * the document's end first and no deletion shifts an entry still pending; for example, {40:1,
	 * 10:2} deletes at 40 before 10.
	 */
	private final Map<Integer, Integer> removeOnHide = new TreeMap<>(new Comparator<Integer>() {

		@Override
		public int compare(Integer o1, Integer o2) {
			return o2.compareTo(o1);
		}
	});

	/**
	 * Kept across suggestions; a null passed to showCompletion keeps the previous runnable.
	 */
	private InsertRunnable onInsertRunnable;
	private ContextServiceAndActivation lastActivatedContext;
	/**
	 * Model offset where the suggestion is anchored; the verify listener hides the suggestion as
	 * soon as the caret leaves it.
	 */
	private int offset;
	/**
	 * Same anchor in widget coordinates, used for toolbar placement. Inside a folded
	 * ProjectionViewer it differs from offset.
	 */
	private int widgetOffset;
	private Shell fToolbarShell;
	private SelectionAdapter verticalBarSelectionAdapter;

	/**
	 * Performs no computation: it returns an already completed future that holds the live list
	 * itself.
	 */
	@Override
	public CompletableFuture<List<? extends ICodeMining>> provideCodeMinings(ITextViewer viewer,
			IProgressMonitor monitor) {
		CompletableFuture<List<? extends ICodeMining>> result = new CompletableFuture<>();
		result.complete(codeMinings);
		return result;
	}

	/**
	 * Takes every command id and the context id from compl and reuses the current insert callback.
	 */
	public void showCompletion(RndWordCompletion compl, boolean clearExisting, ISourceViewer sv, int offset, String text) {
		showCompletion(compl, clearExisting, sv, offset, text, compl.getCompleteWordCommandId(), compl.getAcceptWordCommandId(), compl.getAcceptLineCommandId(), compl.getDiscardCommandId(), compl.getShowPreferencesCommandId(), compl.getContextId(), onInsertRunnable);
	}

	void showCompletion(RndWordCompletion compl, boolean clearExisting, ISourceViewer sv, int offset, String text, String insertCommandId, String acceptWordCommandId, String acceptLineCommandId, String discardCommandId, String showPreferencesCommandId, String contextId, InsertRunnable onInsertRunnable) {

		List<ICodeMining> codeMiningsToBeAdded = new ArrayList<>();
		// Trailing blanks removed here would otherwise be drawn at the end of each label line.
		text = stripTrailingWhitespacesAtEachLine(text);
		if (onInsertRunnable == null) {
			onInsertRunnable = this.onInsertRunnable;
		}

		// The incoming offset is a widget offset. It is kept for the toolbar, while the converted
		// model offset drives all document edits and mining positions.
		int widgetOffset = offset;

		if (sv instanceof ProjectionViewer) {
			ProjectionViewer pv = (ProjectionViewer) sv;
			offset = pv.widgetOffset2ModelOffset(offset);

		}

		IDocument doc = sv.getDocument();
		// Hiding first undoes earlier temporary edits and removes the old listeners before new
		// ones are added; with clearExisting false the old minings stay in the list.
		hide(compl, sv, false, clearExisting);
		this.onInsertRunnable = onInsertRunnable;
		isCompletionVisible = true;
		this.offset = offset;
		this.widgetOffset = widgetOffset;
		// A suggestion containing a line break takes the multi-line branch; a single-line
		// suggestion becomes one inline mining at the caret.
		int lineBreakIdx = text.indexOf("\n");

		if (lineBreakIdx >= 0) {

			String firstLine = text.substring(0, lineBreakIdx);
			// A first line ending in CR comes from a CRLF suggestion; the CR is dropped so it is
			// not drawn in the label.
			if (firstLine.endsWith("\r")) {
				firstLine = firstLine.substring(0, firstLine.length() - 1);
			}
			String rest = text.substring(lineBreakIdx + 1);
			// An empty first line, as in a suggestion starting with a line break, gets no inline
			// mining and is carried only by the header mining.
			if (firstLine.length() > 0) {
				ConsumerWithRndCodeMining consumer = new ConsumerWithRndCodeMining(sv, this);
				RndCodeMining mining = new RndCodeMining(text, new Position(offset, 1), this, consumer, firstLine);
				consumer.setMining(mining);
				codeMiningsToBeAdded.add(mining);
			}

			try {
				int currentLine = doc.getLineOfOffset(offset);
				int nextLine = currentLine + 1;
				// What is appended stays the document's tail, so its removal on hide is recorded
				// after the edits below.
				int appended = 0;
				// A caret on the last line leaves no next line for the header mining, so a
				// delimiter plus a space is appended; the space gives the new line a character to
				// anchor on.
				if (nextLine >= doc.getNumberOfLines()) {
					appended = appendTemporarily(sv, doc, getLineDelimeterOfFirstLine(doc) + " ");
				}

				int nextLineOffset = doc.getLineOffset(nextLine);
				// This length excludes the delimiter, so 0 means the next line is empty.
				int nextLineLength = doc.getLineLength(nextLine) - getLineDelimLength(doc, nextLine);

				// The next line exists but is empty and ends the document, which happens after a
				// trailing line break; a single space gives the header mining's one-character
				// position something to cover.
				if (nextLineLength == 0 && doc.getLength() == nextLineOffset) {
					appended = appendTemporarily(sv, doc, " ");
				}

				int lineOffset = doc.getLineOffset(currentLine);
				int lineLength = doc.getLineLength(currentLine);
				// Because lineLength includes the delimiter, the trim also drops it. For the line
				// "foo(bar)\n" at offset 0 with the caret at 4, the read is get(4, 5) = "bar)\n",
				// which trims to "bar)".
				String restOfCurrentLine = doc.get(offset, lineLength - (offset - lineOffset)).trim();
				boolean addLineHeaderMining = true;
				boolean createSeperateCodeMiningForLastLine = false;
				// When text follows the caret, a temporary line break pushes that text down so the
				// suggestion can be drawn between the caret and the text. The compound change is
				// closed before and after the replace, so the break forms its own undo entry that
				// removeLastUndoEntry can drop.
				if (restOfCurrentLine.length() > 0) {
					String ld = getLineDelimeterOfFirstLine(doc);
					IUndoManager undoManager = ((ITextViewerExtension6) sv).getUndoManager();
					undoManager.endCompoundChange();
					doc.replace(offset, 0, ld);
					undoManager.endCompoundChange();
					removeLastUndoEntry(undoManager);
					removeOnHide.put(offset, ld.length());
					// The inserted break shifts the next line's start, so its offset is read
					// again.
					nextLineOffset = doc.getLineOffset(nextLine);

					// With only two suggestion lines, the second is drawn inline at the start of
					// the pushed-down text and no header mining is needed. With more lines, the
					// header takes the middle lines and the last line gets its own inline mining.
					if (!rest.contains("\n")) {
						addLineHeaderMining = false;
						ConsumerWithRndCodeMining consumer = new ConsumerWithRndCodeMining(sv, this);
						RndCodeMining mining = new RndCodeMining(text, new Position(offset + ld.length(), 1), this, consumer, rest);
						consumer.setMining(mining);
						codeMiningsToBeAdded.add(mining);
					} else {
						createSeperateCodeMiningForLastLine = true;
					}
				}

				if (addLineHeaderMining) {

					String lastLine = null;

					if (createSeperateCodeMiningForLastLine) {
						// For example, rest "b\nc\nd" becomes the header text "b\nc" and the last
						// line "d".
						int lastLineDelim = rest.lastIndexOf("\n");
						String r = rest.substring(0, lastLineDelim);
						lastLine = rest.substring(lastLineDelim + 1);
						rest = r;
					}

					ConsumerWithRndCodeMining consumer = new ConsumerWithRndCodeMining(sv, this);
					// The header sits on the line whose start is nextLineOffset, which after a
					// temporary break is the pushed-down text.
					RndLineHeaderCodeMining mining = new RndLineHeaderCodeMining(text, new Position(nextLineOffset, 1), this, consumer, rest);
					consumer.setMining(mining);
					codeMiningsToBeAdded.add(mining);

					if (lastLine != null) {
						IUndoManager undoManager = ((ITextViewerExtension6) sv).getUndoManager();
						// A temporary space at the start of the pushed-down line gives the
						// last-line mining a position at nextLineOffset + 1. One leading space is
						// then dropped from the label to balance the inserted space.
						doc.replace(nextLineOffset, 0, " ");
						undoManager.endCompoundChange();
						removeLastUndoEntry(undoManager);
						removeOnHide.put(nextLineOffset, 1);
						if (lastLine.startsWith(" ")) {
							lastLine = lastLine.substring(1);
						}
						consumer = new ConsumerWithRndCodeMining(sv, this);
						RndCodeMining cmining = new RndCodeMining(text, new Position(nextLineOffset + 1, 1), this, consumer, lastLine);
						consumer.setMining(cmining);
						codeMiningsToBeAdded.add(cmining);

					}

				}
				if (appended > 0) {
					// For example, if the document is 100 characters long after all edits and 3
					// were appended, the entry is {97:3}.
					removeOnHide.put(doc.getLength() - appended, appended);
				}

			} catch (BadLocationException e) {
				// A failed offset lookup is logged; the minings built up to that point are still
				// shown.
				Activator.log(e);
			}
		} else {

			try {
				int currentLine = doc.getLineOfOffset(offset);
				int nextLine = currentLine + 1;
				// A single-line suggestion still gets a line appended when the caret is on the
				// last line. It is recorded at once because no further edits follow here.
				if (nextLine >= doc.getNumberOfLines()) {
					int appended = appendTemporarily(sv, doc, getLineDelimeterOfFirstLine(doc) + " ");
					removeOnHide.put(doc.getLength() - appended, appended);
				}
			} catch (BadLocationException e) {
				Activator.log(e);
			}

			ConsumerWithRndCodeMining consumer = new ConsumerWithRndCodeMining(sv, this);
			RndCodeMining mining = new RndCodeMining(text, new Position(offset, 1), this, consumer, text);
			consumer.setMining(mining);
			codeMiningsToBeAdded.add(mining);
		}

		// New minings are added only after all edits, and the viewer is asked to redraw only when
		// it supports code minings.
		codeMinings.addAll(codeMiningsToBeAdded);
		if (sv instanceof ISourceViewerExtension5) {
			ISourceViewerExtension5 sourceViewerExtension5 = (ISourceViewerExtension5) sv;
			sourceViewerExtension5.updateCodeMinings();
		}
		addListeners(compl, sv, text, insertCommandId, acceptWordCommandId, acceptLineCommandId, discardCommandId, showPreferencesCommandId, contextId, onInsertRunnable);
		// The context is activated so that commands bound in it apply while the suggestion is
		// visible. activateContext throws off the UI thread, so showCompletion must run on the
		// display thread.
		activateContext(contextId);

		drawToolbar(sv, offset, compl, insertCommandId, acceptWordCommandId, acceptLineCommandId, discardCommandId, showPreferencesCommandId);
	}

	/**
	 * split("\n") discards trailing empty strings, so trailing line breaks are lost as well: "a
	 * \nb\n" becomes "a\nb".
	 */
	private String stripTrailingWhitespacesAtEachLine(String text) {
		String[] lines = text.split("\n");
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			result.append(line.stripTrailing());
			if (i < lines.length - 1) {
				result.append("\n");
			}
		}

		return result.toString();
	}

	/**
	 * Builds a floating tool shell above the anchor. Only commands that have an active key binding
	 * get a button. insertCommandId is passed to every button so that the insert button calls
	 * acceptAll instead of executing its command. Without any button, no shell is created.
	 */
	private void drawToolbar(ISourceViewer sv, int offset, RndWordCompletion compl, String insertCommandId, String acceptWordCommandId, String acceptLineCommandId, String discardCommandId, String showPreferencesCommandId) {
		if (!compl.showToolbarWhenPredictiveCodeCompletionIsVisible()) {
			return;
		}

		StyledText tw = sv.getTextWidget();

		Shell parentShell = tw.getShell();

		int shellStyle = SWT.TOOL;
		// A tool shell is requested with both trim flags cleared, so its decoration is left to
		// SWT's defaults.
		shellStyle &= ~(SWT.SHELL_TRIM | SWT.NO_TRIM);

		ToolBarManager tm = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		addToolbarAction(insertCommandId, tm, compl, sv, insertCommandId);
		addToolbarAction(acceptWordCommandId, tm, compl, sv, insertCommandId);
		addToolbarAction(acceptLineCommandId, tm, compl, sv, insertCommandId);
		addToolbarAction(discardCommandId, tm, compl, sv, insertCommandId);

		if (tm.isEmpty()) {
			return;
		}

		addToolbarDropDownMenu(tm, showPreferencesCommandId, compl, sv);

		// A single toolbar shell is alive at a time; any earlier one is disposed before the new
		// one is created.
		if (fToolbarShell != null && !fToolbarShell.isDisposed()) {
			fToolbarShell.dispose();
			fToolbarShell = null;
		}
		fToolbarShell = new Shell(parentShell, shellStyle);

		GridLayout layout = new GridLayout(1, false);

		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		fToolbarShell.setLayout(layout);

		Composite fContentComposite = new Composite(fToolbarShell, SWT.NONE);
		fContentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		fContentComposite.setLayout(new FillLayout());

		ToolBar fToolBar = tm.createControl(fContentComposite);
		GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		fToolBar.setLayoutData(gd);

		fToolbarShell.pack();

		setToolbarLocation(tw);

		// The toolbar follows the anchor while the text scrolls vertically; hide removes this
		// listener.
		ScrollBar verticalBar = tw.getVerticalBar();
		if (verticalBar != null) {
			verticalBarSelectionAdapter = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					setToolbarLocation(tw);
				}
			};
			verticalBar.addSelectionListener(verticalBarSelectionAdapter);
		}

	}

	/**
	 * Adds a "..." button that opens a menu with a single entry running the preferences command.
	 * Without a preferences command id, no button is added.
	 */
	private void addToolbarDropDownMenu(ToolBarManager tm, String showPreferencesCommandId, RndWordCompletion compl, ISourceViewer sv) {
		if (showPreferencesCommandId == null) {
			return;
		}

		IMenuCreator mc = new IMenuCreator() {

			Menu menu = null;

			@Override
			public Menu getMenu(Menu parent) {
				// not called
				return null;
			}

			@Override
			public Menu getMenu(Control parent) {
				// The menu is rebuilt on each opening, and the previous one is disposed so menus
				// do not pile up.
				if (menu != null) {
					menu.dispose();
				}

				menu = new Menu(parent);

				menu.addMenuListener(new MenuAdapter() {
					public void menuHidden(MenuEvent e) {
						// Closing the menu, whether by choosing or by dismissing, ends the
						// suggestion. The hide is posted so it runs after SWT has finished
						// processing the menu.
						Display.getDefault().asyncExec(() -> hide(compl, sv, true, true));
					}
				});

				IWorkbenchWindow locator = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				ICommandService commandService = locator.getService(ICommandService.class);
				try {
					Command command = commandService.getCommand(showPreferencesCommandId);
					if (command == null) {
						return menu;
					}
					String tooltip = command.getDescription();

					Action action = new Action(command.getName(), IAction.AS_RADIO_BUTTON) {
						@Override
						public void run() {
							uncheckToolbarActionItems(tm);
							try {
								command.executeWithChecks(new ExecutionEvent());
							} catch (ExecutionException | NotHandledException | NotDefinedException
									| NotEnabledException e1) {
								Activator.log(e1);
							}
						}
					};
					ICommandImageService service = locator.getService(ICommandImageService.class);
					action.setImageDescriptor(service.getImageDescriptor(showPreferencesCommandId, ICommandImageService.TYPE_DEFAULT, null));
					action.setToolTipText(tooltip);
					ActionContributionItem actionItem = new ActionContributionItem(action);
					actionItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
					actionItem.fill(menu, -1);
				} catch (NotDefinedException e) {
					Activator.log(e);
				}

				return menu;
			}

			@Override
			public void dispose() {
				if (menu == null) {
					return;
				}

				menu.dispose();
				menu = null;
			}
		};

		Action action = new Action("...", IAction.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				// The toolbar is found by walking the shell's children; the walk descends into the
				// first Composite it meets and returns that result.
				ToolBar t = getToolbar(fToolbarShell.getChildren());
				if (t == null) {
					return;
				}
				ToolItem[] items = t.getItems();
				if (items == null || items.length == 0) {
					return;
				}
				for (ToolItem item : items) {
					// The button is matched by its text, which is shown because the item uses
					// MODE_FORCE_TEXT.
					if ("...".equals(item.getText())) {
						Menu m = mc.getMenu(item.getParent());
						if (m != null) {
							m.setVisible(true);
							return;
						}
					}
				}
			}

			private ToolBar getToolbar(Control[] children) {
				if (children == null) {
					return null;
				}

				for (Control child : children) {
					if (child instanceof ToolBar) {
						return (ToolBar) child;
					} else if (child instanceof Composite) {
						return getToolbar(((Composite) child).getChildren());
					}
				}

				return null;
			}
		};

		ActionContributionItem actionItem = new ActionContributionItem(action);
		actionItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		tm.add(actionItem);
	}

	/**
	 * Adds one radio-style button per command, labelled with the command name and its bound key
	 * sequence, for example "Name (Ctrl+Right)". Nothing is added if the id is null, the command
	 * has no active binding, or the command is not found.
	 */
	private void addToolbarAction(String commandId, ToolBarManager tm, RndWordCompletion compl, ISourceViewer viewer, String insertCommandId) {

		if (commandId == null) {
			return;
		}

		IBindingService bindingService = PlatformUI.getWorkbench().getService(IBindingService.class);
		IWorkbenchWindow locator = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

		TriggerSequence sequence = bindingService.getBestActiveBindingFor(commandId);
		if (sequence == null) {
			return;
		}

		ICommandService commandService = locator.getService(ICommandService.class);
		try {
			Command command = commandService.getCommand(commandId);
			if (command == null) {
				return;
			}
			String tooltip = command.getDescription();
			Action action = new Action(command.getName() + " (%s)".formatted(sequence.format()), IAction.AS_RADIO_BUTTON) {
				@Override
				public void run() {
					// Other buttons are unchecked first, so at most the clicked one stays
					// selected.
					uncheckToolbarActionItems(tm);
					if (commandId.equals(insertCommandId)) {
						acceptAll(compl, viewer);
					} else {
						try {
							command.executeWithChecks(new ExecutionEvent());
						} catch (ExecutionException | NotHandledException | NotDefinedException
								| NotEnabledException e1) {
							Activator.log(e1);
						}
					}
				}
			};
			ICommandImageService service = locator.getService(ICommandImageService.class);
			action.setImageDescriptor(service.getImageDescriptor(commandId, ICommandImageService.TYPE_DEFAULT, null));
			action.setToolTipText(tooltip);
			ActionContributionItem actionItem = new ActionContributionItem(action);
			actionItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
			tm.add(actionItem);

			// Every action is followed by a separator, including the last one before the "..."
			// button.
			tm.add(new Separator());

		} catch (NotDefinedException e) {
			Activator.log(e);
		}

	}

	/**
	 * Used after typing through a suggestion: focus goes back to the text, and the toolbar moves
	 * to the advanced anchor.
	 */
	public void forceFocusAndUpdateToolbarLocation(StyledText tw) {

		tw.forceFocus();
		setToolbarLocation(tw);
	}

	private void setToolbarLocation(StyledText tw) {
		if (fToolbarShell == null || fToolbarShell.isDisposed()) {
			return;
		}

		Point locationAtOffset = tw.getLocationAtOffset(widgetOffset);
		Rectangle twBounds = tw.getBounds();
		// The toolbar is hidden while the anchor lies above or below the visible height of the
		// widget, and it reappears once a scroll brings the anchor back.
		if (locationAtOffset.y < 0 || locationAtOffset.y > twBounds.height) {
			fToolbarShell.setVisible(false);
			return;
		}
		Rectangle bounds = tw.getTextBounds(widgetOffset, widgetOffset);
		Rectangle clientArea = tw.getClientArea();
		Geometry.moveInside(bounds, clientArea);
		Rectangle displayRelativeBounds = Geometry.toDisplay(tw, bounds);

		// The toolbar sits above the anchor line, at the anchor's y minus half the line height
		// minus the toolbar's height. For example, y 300, line height 20 and toolbar height 30
		// place it at 260.
		fToolbarShell.setLocation(displayRelativeBounds.x, displayRelativeBounds.y - displayRelativeBounds.height / 2 - fToolbarShell.getBounds().height);
		fToolbarShell.setVisible(true);
	}

	/**
	 * Keeps at most one activation. The previous activation is dropped even when contextId is
	 * null, which leaves no context active. The context is taken from the active part's site.
	 */
	private void activateContext(String contextId) {
		if (Display.getCurrent() == null) {
			throw new IllegalStateException("method activateContext must be called from main thread");
		}
		if (lastActivatedContext != null) {
			deactivateContext();
		}
		if (contextId == null) {
			return;
		}
		IWorkbenchPartSite site = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart().getSite();
		IContextService service = site.getService(IContextService.class);
		IContextActivation activation = service.activateContext(contextId);
		lastActivatedContext = new ContextServiceAndActivation(activation, service);
	}

	/**
	 * Has no effect when nothing is active; like activateContext, it must run on the UI thread.
	 */
	private void deactivateContext() {
		if (Display.getCurrent() == null) {
			throw new IllegalStateException("method deactivateContext must be called from main thread");
		}
		if (lastActivatedContext == null) {
			return;
		}
		lastActivatedContext.service.deactivateContext(lastActivatedContext.activation);
		lastActivatedContext = null;
	}

	private void removeLastUndoEntry(IUndoManager undoManager) {

		// By default, source viewer adds IDocument.replace operations
		// to the command history.
		// Since we only temporarily modify the document ( e.g., to add new line( s ) for
		// rendering a code mining)
		// these entries need to be removed. Otherwise, the user's undo history will
		// "see" these operations too.
		// This would mean, when user tries to undo an operation, he gets modifications
		// we temporarily introduced.
		// So we remove the last entry in the undo-history.

		if (undoManager instanceof IUndoManagerExtension) {
			// Reaches the private undoList of DefaultOperationHistory by reflection and removes
			// the newest entry of this viewer's undo context. A missing or inaccessible field is
			// logged and the entry stays in the history.
			IUndoContext undoContext = ((IUndoManagerExtension) undoManager).getUndoContext();
			IOperationHistory operationHistory = OperationHistoryFactory.getOperationHistory();
			IUndoableOperation[] undoHistory = operationHistory.getUndoHistory(undoContext);
			if (undoHistory != null && undoHistory.length > 0) {
				IUndoableOperation lastUndoHistoryEntry = undoHistory[undoHistory.length - 1];
				try {
					Field field = DefaultOperationHistory.class.getDeclaredField("undoList");
					makeFieldAccessible(field);
					List<?> undoList = (List<?>) field.get(operationHistory);
					undoList.remove(lastUndoHistoryEntry);
				} catch (NoSuchFieldException | IllegalAccessException e) {
					Activator.log(e);
				}
			}
		}
	}

	/**
	 * Appends text that only gives a mining a line to sit on. Like the other temporary edits, it
	 * is kept out of the undo history.
	 *
	 * @return the length of the appended text
	 */
	private int appendTemporarily(ISourceViewer sv, IDocument doc, String text) throws BadLocationException {
		IUndoManager undoManager = ((ITextViewerExtension6) sv).getUndoManager();
		// Closing the compound change first keeps the user's pending typing out of the dropped
		// entry.
		undoManager.endCompoundChange();
		doc.replace(doc.getLength(), 0, text);
		undoManager.endCompoundChange();
		removeLastUndoEntry(undoManager);
		// Callers use the returned length together with the document length to record the removal
		// entry.
		return text.length();
	}

	/**
	 * Calls setAccessible through reflection and wraps any failure in IllegalStateException.
	 * removeLastUndoEntry does not catch that exception, so it propagates to the caller.
	 */
	private void makeFieldAccessible(Field field) {
		try {
			field.getClass().getMethod("setAccessible", boolean.class).invoke(field, true);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Every temporary line break uses the first line's delimiter; a document without one, such as
	 * a single line, falls back to CRLF.
	 */
	private String getLineDelimeterOfFirstLine(IDocument doc) throws BadLocationException {
		String result = doc.getLineDelimiter(0);
		if (result == null) {
			result = "\r\n";
		}
		return result;
	}

	/**
	 * Returns 0 for a line without a delimiter, such as the document's last line, and for an
	 * invalid line number.
	 */
	private int getLineDelimLength(IDocument doc, int nextLine) {
		try {
			String delim = doc.getLineDelimiter(nextLine);
			if (delim == null) {
				return 0;
			} else {
				return delim.length();
			}
		} catch (BadLocationException e) {
			return 0;
		}
	}

	/**
	 * Installs the four listeners and keeps them in fields so hide can remove them. Each one
	 * either lets typing continue through the suggestion or ends the suggestion.
	 */
	private void addListeners(RndWordCompletion compl, ISourceViewer viewer, String text, String insertCommandId, String acceptWordCommandId, String acceptLineCommandId, String discardCommandId, String showPreferencesCommandId, String contextId, InsertRunnable onInsertRunnable) {

		if (viewer == null) {
			return;
		}
		StyledText widget = viewer.getTextWidget();
		if (widget != null && !widget.isDisposed()) {

			verifyKeyListener = new VerifyKeyListener() {
				@Override
				public void verifyKey(VerifyEvent event) {

					int currentOffset = viewer.getTextWidget().getCaretOffset();
					if (viewer instanceof ProjectionViewer) {
						ProjectionViewer pv = (ProjectionViewer) viewer;
						currentOffset = pv.widgetOffset2ModelOffset(currentOffset);
					}
					// Any key pressed while the caret is away from the anchor hides the suggestion
					// without notifying listeners.
					if (currentOffset != offset) {
						hide(compl, viewer, true, true);
						return;
					}
					// Bindings are read again on every key, so changes to the key configuration
					// take effect at once.
					Map<String, List<KeyStroke>> strokes = getKeyStrokes(insertCommandId, acceptWordCommandId, acceptLineCommandId);

					// Accept-word and accept-line keys are only consumed in this listener, so the
					// editor does not also type them.
					if (isKeyPressed(event, strokes, acceptLineCommandId) || isKeyPressed(event, strokes, acceptWordCommandId)) {
						event.doit = false;

					} else if (isKeyPressed(event, strokes, insertCommandId)) {
						event.doit = false;
						acceptAll(compl, viewer);

					} else if (event.character == 0 && (event.keyCode == SWT.MOD1 || event.keyCode == SWT.MOD2 || event.keyCode == SWT.MOD3 || event.keyCode == SWT.MOD4)) {

						return;

					} else {
						String text = getCodeMiningText();
						// Typing the suggestion's next character consumes it. For the text "return
						// x;", typing 'r' inserts "r" and leaves "eturn x;". The update is posted
						// so document edits happen after the verify event is done, and compl stays
						// disabled until hide enables it again.
						if (text != null && text.length() > 0 && text.charAt(0) == event.character) {
							compl.disable(false);
							event.doit = false;
							String newText = text.substring(1);
							String charToInsert = Character.toString(event.character);
							Display.getDefault().asyncExec(new Runnable() {

								@Override
								public void run() {
									updateMiningAndInsertText(charToInsert, viewer, newText);
								}
							});
						} else {

							// Listeners learn whether Escape or some other key ended the
							// suggestion.
							if (event.character == SWT.ESC) {
								compl.notifyCompletionHiddenListeners(UserAction.ESC_KEY);
							} else {
								compl.notifyCompletionHiddenListeners(UserAction.OTHER_KEY);
							}

							hide(compl, viewer, true, true);
						}
					}

				}

			};
			widget.addVerifyKeyListener(verifyKeyListener);

			// Any click in the text ends the suggestion.
			mouseListener = new MouseAdapter() {
				@Override
				public void mouseDoubleClick(MouseEvent e) {

					compl.notifyCompletionHiddenListeners(UserAction.OTHER);
					hide(compl, viewer, true, true);
				}

				@Override
				public void mouseDown(MouseEvent e) {
					compl.notifyCompletionHiddenListeners(UserAction.OTHER);
					hide(compl, viewer, true, true);
				}
			};

			widget.addMouseListener(mouseListener);

			focusListener = new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					// The check is posted because the new focus owner is known only after the
					// event. Focus that returns to the text or moves into the toolbar shell keeps
					// the suggestion, so toolbar buttons can be clicked.
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							Control focusControl = Display.getDefault().getFocusControl();
							if (focusControl == widget) {
								return;
							}
							Shell focusControlShell = null;
							if (focusControl instanceof Shell) {
								focusControlShell = (Shell) focusControl;
							} else if (focusControl != null) {
								focusControlShell = focusControl.getShell();
							}

							if (focusControlShell == fToolbarShell) {
								return;
							}

							compl.notifyCompletionHiddenListeners(UserAction.OTHER);
							hide(compl, viewer, true, true);
						}
					});
				}
			};

			widget.addFocusListener(focusListener);

			ISelectionProvider prov = viewer.getSelectionProvider();
			if (prov != null) {
				selectionChangedListener = new ISelectionChangedListener() {
					@Override
					public void selectionChanged(SelectionChangedEvent event) {
						// The flag prevents re-entry when hide's own document edits cause another
						// selection event during the same call.
						if (inSelectionChanged) {
							return;
						}

						try {
							inSelectionChanged = true;
							compl.notifyCompletionHiddenListeners(UserAction.OTHER);
							hide(compl, viewer, true, true);
						} finally {
							inSelectionChanged = false;
						}
					}
				};
				prov.addSelectionChangedListener(selectionChangedListener);
			}

		}
	}

	private boolean inSelectionChanged;

	/**
	 * Advances everything by the typed text before inserting it. The removeOnHide keys shift, the
	 * anchor moves, the primary label loses its first characters, every mining of the same
	 * suggestion gets the new text, and every mining position moves. For example, with an anchor
	 * at 50 and typed "r", {60:2} becomes {61:2} and the anchor becomes 51; the text then goes in
	 * at 50.
	 */
	private void updateMiningAndInsertText(String insert, ISourceViewer viewer, String newText) {
		StyledText tw = viewer.getTextWidget();
		updateRemoveOnHideOffsets(insert.length());
		int offsetBeforeModification = offset;
		setOffset(offset + insert.length(), widgetOffset + insert.length());

		if (codeMinings.size() > 0) {
			ICodeMining m = codeMinings.get(0);
			if (m instanceof IRndCodeMining) {
				IRndCodeMining rm = (IRndCodeMining) m;
				String text = rm.getText();
				rm.setLabel(rm.getLabel().substring(insert.length()), newText);

				for (ICodeMining element : codeMinings) {
					if (element instanceof IRndCodeMining) {
						IRndCodeMining rcm = (IRndCodeMining) element;
						// Minings of kept earlier suggestions keep their own text.
						if (text.equals(rcm.getText())) {
							rcm.setLabel(rcm.getLabel(), newText);
						}
						if (rcm instanceof AbstractCodeMining) {
							AbstractCodeMining am = ((AbstractCodeMining) rcm);
							am.getPosition().offset = am.getPosition().offset + insert.length();
						}
					}
				}
			}
		}
		insertText(offsetBeforeModification, viewer, insert);
		forceFocusAndUpdateToolbarLocation(tw);
	}

	/**
	 * Returns null when the dialog is cancelled or the selection is not a String.
	 */
	private String showDialog(Collection<String> miningTexts) {

		ElementListSelectionDialog dialog = new ElementListSelectionDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), new LabelProvider());

		Object[] array = miningTexts.toArray();
		dialog.setElements(array);
		dialog.setHelpAvailable(false);
		dialog.setMultipleSelection(false);
		dialog.setTitle("Insert text");
		dialog.setMessage("Choose text to be inserted:");

		if (dialog.open() != Window.OK) {
			return null;
		}

		Object f = dialog.getFirstResult();
		if (f instanceof String) {
			return (String) f;
		}
		return null;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<ICodeMining> getCodeMinings() {
		return codeMinings;
	}

	/**
	 * Returns each distinct full suggestion text once, in list order. All fragments of one
	 * suggestion share their text, so the result has one entry per suggestion.
	 */
	public List<String> getMiningTexts() {
		List<String> result = new ArrayList<>();
		for (ICodeMining mining : codeMinings) {
			if (mining instanceof IRndCodeMining) {
				String text = ((IRndCodeMining) mining).getText();
				if (!result.contains(text)) {
					result.add(text);
				}
			}

		}

		return result;

	}

	public final boolean isCompletionVisible() {
		return isCompletionVisible;
	}

	@Override
	public void dispose() {
		// Removes the toolbar and the key-binding context.
		super.dispose();
		if (fToolbarShell != null && !fToolbarShell.isDisposed()) {
			fToolbarShell.dispose();
			fToolbarShell = null;
		}
		deactivateContext();
	}

	/**
	 * Tears down a suggestion in a fixed order: state, toolbar, context, then re-enabling compl.
	 * Temporary edits are removed before the listeners, and the minings go only when clearExisting
	 * is true. If the widget is gone, only the first steps run.
	 */
	public void hide(final RndWordCompletion compl, ISourceViewer sv, boolean redraw, boolean clearExisting) {
		isCompletionVisible = false;
		if (fToolbarShell != null && !fToolbarShell.isDisposed()) {
			fToolbarShell.dispose();
			fToolbarShell = null;
		}
		deactivateContext();
		compl.enable();
		final StyledText widget = sv.getTextWidget();
		if (widget != null && !widget.isDisposed()) {
			// Temporary text is deleted before the minings are updated, so the document is back to
			// what the user typed.
			runRemoveOnHide(sv);
			if (verifyKeyListener != null) {
				widget.removeVerifyKeyListener(verifyKeyListener);
				verifyKeyListener = null;
			}
			if (mouseListener != null) {
				widget.removeMouseListener(mouseListener);
				mouseListener = null;
			}
			if (focusListener != null) {
				widget.removeFocusListener(focusListener);
				focusListener = null;
			}
			if (verticalBarSelectionAdapter != null) {
				ScrollBar verticalBar = widget.getVerticalBar();
				if (verticalBar != null) {
					verticalBar.removeSelectionListener(verticalBarSelectionAdapter);
				}
				verticalBarSelectionAdapter = null;
			}
			if (selectionChangedListener != null) {
				ISelectionProvider prov = sv.getSelectionProvider();
				if (prov != null) {
					prov.removeSelectionChangedListener(selectionChangedListener);
				}
				selectionChangedListener = null;
			}


			if (clearExisting) {
				// Header minings leave a vertical indent on their line; it is reset while the
				// minings are still in the list to locate.
				removeStyledTextLineVerticalIndentForMinings(sv);
				codeMinings.clear();
			}

			if (redraw && sv instanceof ISourceViewerExtension5) {
				((ISourceViewerExtension5) sv).updateCodeMinings();
				// The minings are updated at once, and a repaint follows 500 ms later unless the
				// widget has been disposed.
				Display.getDefault().timerExec(500, new Runnable() {
					@Override
					public void run() {
						if (!widget.isDisposed()) {
							widget.redraw();
						}
					}
				});
			}

		}
	}

	private void runRemoveOnHide(ISourceViewer sv) {

		if (removeOnHide.size() > 0) {

			IDocument doc = sv.getDocument();

			// Entries are taken from a copy in descending key order, and each deletion is dropped
			// from the undo history. A failing deletion is logged, and the map is cleared in
			// either case.
			ArrayList<Entry<Integer, Integer>> copy = new ArrayList<>(removeOnHide.entrySet());

			for (Entry<Integer, Integer> entry : copy) {
				try {
					IUndoManager undoManager = ((ITextViewerExtension6) sv).getUndoManager();
					doc.replace(entry.getKey(), entry.getValue(), "");
					undoManager.endCompoundChange();
					removeLastUndoEntry(undoManager);
				} catch (BadLocationException e) {
					Activator.log(e);
				}
			}
			removeOnHide.clear();
		}

	}

	private void removeStyledTextLineVerticalIndentForMinings(ISourceViewer sv) {

		if (codeMinings.size() == 0) {
			return;
		}
		// Only header minings are considered; any failure while resetting an indent is ignored.
		for (ICodeMining mining : codeMinings) {
			if (mining instanceof LineHeaderCodeMining) {
				try {
					LineHeaderCodeMining l = (LineHeaderCodeMining) mining;
					Position pos = l.getPosition();
					if (pos != null) {
						StyledText tw = sv.getTextWidget();
						int line = tw.getLineAtOffset(pos.getOffset());
						if (tw.getLineVerticalIndent(line) > 0) {
							tw.setLineVerticalIndent(line, 0);
						}
					}
				} catch (Throwable e) {
					// ignored
				}
			}
		}

	}

	/**
	 * A key matches when its key code equals a keystroke's natural key and its state mask equals
	 * the modifiers exactly. For Ctrl+Shift+Right, keyCode must be the right arrow with MOD1|MOD2;
	 * an extra Alt prevents the match.
	 */
	private static boolean isKeyPressed(VerifyEvent event, Map<String, List<KeyStroke>> strokes, String commandId) {
		if (commandId == null || strokes == null) {
			return false;
		}
		List<KeyStroke> keyStrokes = strokes.get(commandId);
		if (keyStrokes == null) {
			return false;
		}

		for (KeyStroke ks : keyStrokes) {
			if (event.keyCode == ks.getNaturalKey()) {
				if (event.stateMask == ks.getModifierKeys()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Collects the key strokes bound to the given commands. For a given command, user bindings win
	 * over system ones, and among bindings of one kind the last one scanned wins. Triggers that
	 * are not key strokes are ignored, and a binding type other than SYSTEM or USER throws.
	 */
	private static Map<String, List<KeyStroke>> getKeyStrokes(String... commandIds) {
		Map<String, List<KeyStroke>> result = new HashMap<>();
		Set<String> userBoundCommandIds = new HashSet<>();

		IBindingService service = PlatformUI.getWorkbench().getService(IBindingService.class);
		Binding bindings[] = service.getBindings();

		for (Binding binding : bindings) {
			ParameterizedCommand command = binding.getParameterizedCommand();
			if (command != null) {
				String commandId = command.getId();

				if (contains(commandIds, commandId)) {
					TriggerSequence sequence = binding.getTriggerSequence();
					Trigger[] triggers = sequence.getTriggers();
					if (triggers != null) {
						List<KeyStroke> userKeyStrokes = new ArrayList<>();
						List<KeyStroke> systemKeyStrokes = new ArrayList<>();
						for (Trigger trigger : triggers) {
							if (trigger instanceof KeyStroke) {
								int type = binding.getType();
								if (Binding.SYSTEM == type) {
									systemKeyStrokes.add((KeyStroke) trigger);
								} else if (Binding.USER == type) {
									userKeyStrokes.add((KeyStroke) trigger);
								} else {
									throw new IllegalStateException();
								}
							}
						}
						List<KeyStroke> keyStrokes = null;
						if (userKeyStrokes.size() > 0) {
							keyStrokes = userKeyStrokes;
							userBoundCommandIds.add(commandId);
						} else if (userBoundCommandIds.contains(commandId)) {
							// A later system binding keeps the key strokes of an earlier user binding.
							continue;
						} else {
							keyStrokes = systemKeyStrokes;
						}
						result.put(commandId, keyStrokes);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Null entries in the id array are skipped.
	 */
	private static boolean contains(String[] commandIds, String givenCommandId) {
		for (String commandId : commandIds) {
			if (commandId != null && commandId.equals(givenCommandId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes a model offset and returns the widget offset just after the inserted text. In
	 * block-selection mode the text goes through the widget, otherwise through the document. The
	 * caret then moves past the text, the range is revealed, and the insert callback receives the
	 * model offset.
	 */
	public int insertText(int offset, ISourceViewer sv, String insertStr) {

		StyledText widget = sv.getTextWidget();

		int widgetOffset = offset;

		if (sv instanceof ProjectionViewer) {
			ProjectionViewer pv = (ProjectionViewer) sv;
			widgetOffset = pv.modelOffset2WidgetOffset(widgetOffset);
		}

		widget.setCaretOffset(widgetOffset);

		if (widget.getBlockSelection()) {
			widget.replaceTextRange(widgetOffset, 0, insertStr);
		} else {
			try {
				sv.getDocument().replace(offset, 0, insertStr);
			} catch (BadLocationException e) {
				Activator.log(e);
			}
		}
		int targetOffset = widgetOffset + insertStr.length();
		widget.setCaretOffset(targetOffset);
		sv.revealRange(offset + insertStr.length(), 0);
		if (onInsertRunnable != null) {
			onInsertRunnable.run(offset, insertStr);
		}
		return targetOffset;
	}

	/**
	 * Public way to end a suggestion; listeners are told that some other action ended it, and a
	 * null viewer is ignored.
	 */
	public void hideCompletion(RndWordCompletion compl, ISourceViewer viewer) {
		if (viewer == null) {
			return;
		}
		compl.notifyCompletionHiddenListeners(UserAction.OTHER);
		hide(compl, viewer, true, true);

	}

	public void setOffset(int modelOffset, int widgetOffset) {
		this.offset = modelOffset;
		this.widgetOffset = widgetOffset;

	}

	/**
	 * Moves every temporary edit by the same delta. The map is rebuilt through a copy so the
	 * reversed ordering holds, for example {40:1, 10:2} shifted by 3 gives {43:1, 13:2}.
	 */
	public void updateRemoveOnHideOffsets(int deltaOffset) {

		HashMap<Integer, Integer> copy = new HashMap<>();

		for (Entry<Integer, Integer> entry : removeOnHide.entrySet()) {
			copy.put(entry.getKey() + deltaOffset, entry.getValue());
		}
		removeOnHide.clear();
		removeOnHide.putAll(copy);

	}

	/**
	 * With one suggestion its text is used directly; with several, the user chooses one, and a
	 * cancel still hides the suggestion. Hiding comes first so the temporary edits are gone before
	 * insertion. The insertion waits for the next paint, and the listener removes itself so it
	 * runs only once.
	 */
	private void acceptAll(RndWordCompletion compl, ISourceViewer viewer) {
		Collection<String> miningTexts = getMiningTexts();
		if (miningTexts.size() == 0) {
			return;
		}
		String toBeInserted = miningTexts.iterator().next();
		if (miningTexts.size() > 1) {
			toBeInserted = showDialog(miningTexts);
		}
		hide(compl, viewer, false, true);
		if (toBeInserted != null) {
			String insertStr = toBeInserted;
			StyledText widget = viewer.getTextWidget();
			widget.addPaintListener(new PaintListener() {

				@Override
				public void paintControl(PaintEvent e) {
					widget.removePaintListener(this);
					insertText(RndCodeMiningCompletion.this.offset, viewer, insertStr);
				}
			});

		}
		((ISourceViewerExtension5) viewer).updateCodeMinings();

	}

	/**
	 * Clears the checked state of every action in the toolbar before one of them runs.
	 */
	private void uncheckToolbarActionItems(ToolBarManager tm) {
		IContributionItem[] items = tm.getItems();
		if (items == null) {
			return;
		}
		for (IContributionItem item : items) {
			if (item instanceof ActionContributionItem) {
				ActionContributionItem actionItem = (ActionContributionItem) item;
				IAction action = actionItem.getAction();
				if (action != null) {
					action.setChecked(false);
				}
			}
		}
	}

	/**
	 * Returns the full text of the first mining, or null when the list is empty or the first
	 * mining is of another kind.
	 */
	private String getCodeMiningText() {
		if (codeMinings.size() == 0) {
			return null;
		}
		ICodeMining first = codeMinings.get(0);
		if (first instanceof IRndCodeMining) {
			IRndCodeMining rm = (IRndCodeMining) first;

			return rm.getText();

		}
		return null;
	}
}
