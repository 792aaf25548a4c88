/*
 * Pins each colour that RndSyntaxColorProvider returns to an exact RGB value, so a change to any
 * of the plug-in's colour definitions makes this test fail.
 */
package com.sap.rnd.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sap.rnd.ui.syntaxcoloring.RndSyntaxColorProvider;

import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.Test;

class RndSyntaxColorProviderTest {

	@Test
	void colorsComeFromThePluginsThemeDefinitions() {
		assertEquals(new RGB(0, 0, 0), RndSyntaxColorProvider.getDefaultColor().getRGB());
		assertEquals(new RGB(127, 0, 85), RndSyntaxColorProvider.getKeywordColor().getRGB());
		assertEquals(new RGB(100, 70, 0), RndSyntaxColorProvider.getAnnotationColor().getRGB());
		assertEquals(new RGB(42, 0, 255), RndSyntaxColorProvider.getStringLiteralColor().getRGB());
		assertEquals(new RGB(0, 120, 140), RndSyntaxColorProvider.getNumberLiteralColor().getRGB());
		assertEquals(new RGB(63, 127, 95), RndSyntaxColorProvider.getCommentColor().getRGB());
		assertEquals(new RGB(210, 0, 0), RndSyntaxColorProvider.getErrorColor().getRGB());
	}
}
