/*
 * Drives the example view with real key events and checks what the word completion shows, inserts
 * and hides in its box, dialog and mining modes, and that a user's key binding for its command
 * works. Each test calls open first, which picks the mode, empties the document and adds a
 * listener that fills the shown and hidden lists. The tests then keep the event loop running until
 * those lists or the widget's text reach the expected state.
 */
package com.sap.rnd.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.rnd.example.ExampleWordCompletion;
import com.sap.rnd.example.SourceView;
import com.sap.rnd.ui.wordcompletion.RndCodeMiningCompletion;
import com.sap.rnd.ui.wordcompletion.RndCompletionProposal;
import com.sap.rnd.ui.wordcompletion.RndWordCompletion.IWordCompletionListener4;
import com.sap.rnd.ui.wordcompletion.RndWordCompletion.UIMode;
import com.sap.rnd.ui.wordcompletion.RndWordCompletion.UserAction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.keys.KeyBinding;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.text.codemining.LineHeaderCodeMining;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.keys.IBindingService;
import org.junit.jupiter.api.Test;

class WordCompletionTest {

	/**
	 * Holds every completion reported shown since the test began, from each listener that open
	 * added; the tests only ask whether a text is in it.
	 */
	private final List<String> shown = new ArrayList<>();
	private final List<UserAction> hidden = new ArrayList<>();
	private SourceView view;
	private StyledText text;

	/** Opens the view empty, with completion shown in the mode, and records what it shows and hides. */
	private void open(String mode) {
		view = Workbench.show("-completion", mode);
		// An empty document makes the widget's text exactly what the test typed plus what the
		// completion inserted.
		view.getViewer().getDocument().set("");
		text = view.getViewer().getTextWidget();
		view.getCompletion().addWordCompletionListener(new IWordCompletionListener4() {
			@Override
			public void wordCompletionShown(String completion, RndCompletionProposal proposal, UIMode uiMode) {
				shown.add(completion);
			}

			@Override
			public void wordCompletionHidden(RndCompletionProposal proposal, UserAction action) {
				hidden.add(action);
			}

			// Insertions are checked on the widget's text, so this callback records nothing.
			@Override
			public void wordCompletionInserted(String completion, RndCompletionProposal proposal, int offset,
					String prior) {
			}
		});
	}

	private void typeAndWaitUntilShown(String typed, String completion) {
		Workbench.type(typed);
		waitUntilShown(completion);
	}

	/**
	 * Returns at once if the completion was already shown earlier in the same test, since shown is
	 * never cleared.
	 */
	private void waitUntilShown(String completion) {
		Workbench.waitUntil(completion + " shown", () -> shown.contains(completion));
		// as long as a user takes to see it
		Workbench.pause(300);
	}

	@Test
	void theBoxOffersACompletionAndTheKeyInsertsItThenTheNextOne() {
		open("box");
		typeAndWaitUntilShown("select a from t o", "ORDER");
		Workbench.press("Tab");
		Workbench.waitUntil("ORDER inserted", () -> text.getText().equals("select a from t ORDER"));
		// After ORDER is inserted the completion offers the next words, ORDER BY, which the second
		// Tab inserts.
		waitUntilShown("ORDER BY");
		Workbench.press("Tab");
		Workbench.waitUntil("ORDER BY inserted", () -> text.getText().equals("select a from t ORDER BY"));
		Workbench.press("Tab");
		// without a completion the key is the viewer's again
		Workbench.waitUntil("tab typed", () -> text.getText().equals("select a from t ORDER BY\t"));
	}

	@Test
	void usageCountsSurviveANewInstanceAndPutTheMostUsedFirst() {
		open("box");
		typeAndWaitUntilShown("select a from t o", "ORDER");
		Workbench.press("Tab");
		Workbench.waitUntil("ORDER inserted", () -> text.getText().endsWith("ORDER"));
		// a new completion reads the counts that the old one saved when the view replaced it
		open("box");
		// "OR" comes first by name, "ORDER" by use
		typeAndWaitUntilShown("select a from t where a = 1 o", "ORDER");
		// shown holds what both instances showed, so this checks that OR was not offered at any
		// point in the test.
		assertFalse(shown.contains("OR"));
	}

	@Test
	void theDialogsAcceptInsertsAndDiscardDoesNot() {
		open("dialog");
		// The presser is armed before typing so that it is already polling when the dialog opens.
		AtomicBoolean accepted = pressWhenDialogOpens("&Accept");
		Workbench.type("sel");
		Workbench.waitUntil("SELECT accepted", accepted::get);
		// The typed sel stays as typed and only the rest, ECT, is inserted, giving selECT.
		Workbench.waitUntil("SELECT inserted", () -> text.getText().equals("selECT"));
		AtomicBoolean discarded = pressWhenDialogOpens("&Discard");
		Workbench.type(" a fr");
		Workbench.waitUntil("FROM discarded", discarded::get);
		assertTrue(shown.contains("FROM"));
		// FROM was offered but discarded, so the typed fr stays as it is.
		assertEquals("selECT a fr", text.getText());
	}

	/**
	 * Presses the button of the completion dialog once it opens.
	 *
	 * @return becomes true when the button has been pressed
	 */
	private static AtomicBoolean pressWhenDialogOpens(String button) {
		AtomicBoolean pressed = new AtomicBoolean();
		Display display = Display.getCurrent();
		// Polls every 100 ms by rescheduling itself until a visible shell titled Word Completion
		// appears, then presses the button once and stops.
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && "Word Completion".equals(shell.getText())) {
						// notifyListeners sends a selection event straight to the button, as a
						// click would, without the X keyboard or mouse.
						find(shell, Button.class, button).notifyListeners(SWT.Selection, null);
						pressed.set(true);
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
		return pressed;
	}

	private static <T extends Control> T find(Control control, Class<T> type, String text) {
		// A non-null text is compared with the control's label through a cast to Button, so it is
		// only passed with type Button; with null the first control of the type matches, searching
		// depth first.
		if (type.isInstance(control) && (text == null || text.equals(((Button) control).getText()))) {
			return type.cast(control);
		}
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				T found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	void miningsCarryTheRestWhichTypingShortensAndTheKeyInserts() {
		open("mining");
		RndCodeMiningCompletion mining = view.getMining();
		typeAndWaitUntilShown("select a fr", "FROM");
		// After fr the mining shows only the rest of FROM, which is OM.
		assertEquals(List.of("OM"), mining.getMiningTexts());
		assertTrue(List.of(Display.getCurrent().getShells()).stream()
				.anyMatch(shell -> shell.isVisible() && find(shell, ToolBar.class, null) != null), "toolbar");

		Workbench.type("O");
		Workbench.waitUntil("mining shortened", () -> mining.getMiningTexts().equals(List.of("M")));
		// strip drops the extra line that carries the mining on the last line.
		assertEquals("select a frO", text.getText().strip());
		Workbench.press("Tab");
		// the line that carried the mining on the last line is gone with it
		Workbench.waitUntil("rest inserted", () -> text.getText().equals("select a frOM"));
		assertFalse(mining.isCompletionVisible());

		typeAndWaitUntilShown(" t w", "WHERE");
		Workbench.press("Escape");
		// Escape hides the completion with action ESC_KEY, removing the minings and leaving the
		// text untouched.
		Workbench.waitUntil("ESC heard", () -> hidden.contains(UserAction.ESC_KEY));
		assertTrue(mining.getCodeMinings().isEmpty());
		assertEquals("select a frOM t w", text.getText());

		// The caret line is read before the multi-line rest is shown below it.
		int line = text.getLineAtOffset(text.getCaretOffset());
		// A rest spanning lines, HERE a = 1 then ORDER BY a;, brings a line header mining for its
		// later lines.
		mining.showCompletion(view.getCompletion(), true, view.getViewer(), text.getCaretOffset(), "HERE a = 1\nORDER BY a;");
		assertTrue(mining.getCodeMinings().stream().anyMatch(LineHeaderCodeMining.class::isInstance));
		// the viewer draws the header above the next line
		Workbench.waitUntil("header drawn", () -> text.getLineVerticalIndent(line + 1) > 0);
		mining.hideCompletion(view.getCompletion(), view.getViewer());
		assertEquals("select a frOM t w", text.getText());
	}

	@Test
	void aUsersKeyForTheCompletionCommandWinsOverTheSystemsKey() throws Exception {
		IBindingService bindings = PlatformUI.getWorkbench().getService(IBindingService.class);
		// The current bindings are kept for the finally block, so the user's F8 does not carry
		// over to later tests.
		Binding[] before = bindings.getBindings();
		// the user's binding is listed before the plug-in's Tab
		Binding[] withUsersKey = new Binding[before.length + 1];
		// A USER binding of F8 to the completion command, in the window context of the active
		// scheme.
		withUsersKey[0] = new KeyBinding(KeySequence.getInstance("F8"),
				new ParameterizedCommand(PlatformUI.getWorkbench().getService(ICommandService.class)
						.getCommand(ExampleWordCompletion.COMPLETE_WORD_COMMAND), null),
				bindings.getActiveScheme().getId(), "org.eclipse.ui.contexts.window", null, null, null, Binding.USER);
		System.arraycopy(before, 0, withUsersKey, 1, before.length);
		bindings.savePreferences(bindings.getActiveScheme(), withUsersKey);
		try {
			open("mining");
			typeAndWaitUntilShown("select a fr", "FROM");
			Workbench.press("F8");
			// F8 inserts the rest OM just as Tab does in the mining test.
			Workbench.waitUntil("rest inserted", () -> text.getText().equals("select a frOM"));
		} finally {
			bindings.savePreferences(bindings.getActiveScheme(), before);
		}
	}
}
