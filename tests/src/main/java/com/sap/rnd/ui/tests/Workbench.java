package com.sap.rnd.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.rnd.example.SourceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Helpers of the tests that run through the example's view.
 */
final class Workbench {

	private Workbench() {
	}

	/**
	 * @return the example's view, showing what the arguments choose
	 */
	static SourceView show(String... args) {
		SourceView view = (SourceView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView(SourceView.ID);
		view.show(List.of(args));
		view.getViewer().getTextWidget().getShell().forceActive();
		view.getViewer().getTextWidget().forceFocus();
		return view;
	}

	/**
	 * Types the text on the X server's keyboard, as a user types it.
	 */
	static void type(String text) {
		xdotool("type", "--delay", "40", text);
	}

	/**
	 * Presses a key on the X server's keyboard, such as "Tab" or "Escape".
	 */
	static void press(String key) {
		xdotool("key", key);
	}

	private static void xdotool(String... args) {
		List<String> command = new ArrayList<>(List.of("xdotool"));
		command.addAll(List.of(args));
		try {
			assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
		pause(50);
	}

	/** Runs the event loop for the given time. */
	static void pause(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitUntil("time passed", () -> System.currentTimeMillis() >= end);
	}

	/**
	 * Runs the event loop until the condition holds, for 10 seconds at most.
	 */
	static void waitUntil(String what, BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting until " + what);
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}
}
