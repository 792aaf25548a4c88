/*
 * Supplies the colors for syntax highlighting, one per category key. Every getter goes through
 * getColor, which returns the system widget foreground color when called on the UI thread in high
 * contrast mode. Otherwise it looks the key up in the JFace color registry.
 */
package com.sap.rnd.ui.syntaxcoloring;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Default entry points for syntax highlighting colors
 */
public class RndSyntaxColorProvider {

	
	/**
	 * Keys into the JFace color registry; a key with no registered color yields null.
	 */
	private static final String DEFAULT_COLOR_KEY = "com.sap.rnd.ui.default";
	private static final String KEY_WORD_COLOR_KEY = "com.sap.rnd.ui.keyword";
	private static final String ANNOTATION_COLOR_KEY = "com.sap.rnd.ui.annotation";
	private static final String LITERAL_COLOR_KEY = "com.sap.rnd.ui.literal";
	private static final String LITERAL_NUMBER_COLOR_KEY = "com.sap.rnd.ui.literal.number";
	private static final String COMMENT_COLOR_KEY = "com.sap.rnd.ui.comment";
	private static final String ERROR_COLOR_KEY = "com.sap.rnd.ui.error";
	
	private static Color getColor(String key) {
		Color color = null;
		
		Display display = Display.getDefault();
		// Display.getCurrent() is non-null only on the UI thread. Off that thread the high
		// contrast check is skipped, and the registry color is used even under high contrast.
		if (Display.getCurrent() != null) {
			// display settings can be accessed only from UI thread
			if (display.getHighContrast()) {
				// In high contrast every category gets this same color, so categories are no
				// longer told apart by color.
				color = display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND); // auto adapt to contrast theme
			}
		}
		if (color != null) {
			return color;
		}
		
		ColorRegistry colorRegistry = JFaceResources.getColorRegistry();
		color = colorRegistry.get(key);
		return color;
	}
	
	public static Color getKeywordColor() {
		return getColor(KEY_WORD_COLOR_KEY);
	}

	public static Color getDefaultColor() {
		return getColor(DEFAULT_COLOR_KEY);
	}
	
	public static Color getErrorColor() {
		return getColor(ERROR_COLOR_KEY);
	}

	public static Color getCommentColor() {
		return getColor(COMMENT_COLOR_KEY);
	}

	public static Color getStringLiteralColor() {
		return getColor(LITERAL_COLOR_KEY);
	}
	
	public static Color getNumberLiteralColor() {
		return getColor(LITERAL_NUMBER_COLOR_KEY);
	}

	/**
	 * The factory in this package builds no token from this color.
	 */
	public static Color getAnnotationColor() {
		return getColor(ANNOTATION_COLOR_KEY);
	}

}
