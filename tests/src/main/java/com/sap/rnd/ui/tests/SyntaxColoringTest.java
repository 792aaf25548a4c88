/*
 * Opens the example view through the test's Workbench helper and checks the colours that the
 * plug-in's reconciler gives the text widget. It covers the default reconciler on a file and a
 * region beyond the document's end that the word rule must accept. It also covers the text-change
 * reconciler after a document edit. Colours are polled with Workbench.waitUntil until they match,
 * not read once.
 */
package com.sap.rnd.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sap.rnd.example.ExampleParser;
import com.sap.rnd.example.SourceView;
import com.sap.rnd.ui.syntaxcoloring.RndPresentationReconciler;
import com.sap.rnd.ui.syntaxcoloring.RndPresentationReconcilerFactory;
import com.sap.rnd.ui.syntaxcoloring.RndSyntaxColorProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyntaxColoringTest {

	/**
	 * A comment, a keyword, a name, a string, an integer and the erroneous "#", each expected in
	 * its own colour.
	 */
	private static final String SOURCE = "-- note\nSELECT name, 'x', 42 FROM t WHERE # ;\n";

	@TempDir
	Path folder;

	/**
	 * Null where no style range covers the offset, so an uncoloured spot never equals an expected
	 * colour.
	 */
	private static Color colorAt(StyledText text, int offset) {
		StyleRange range = text.getStyleRangeAtOffset(offset);
		return range == null ? null : range.foreground;
	}

	/** Waits until each offset of the source that the map names has the colour it maps to. */
	private static void assertColored(StyledText text, String source, Map<String, Color> colors) {
		// Only the first and last character of each word's first occurrence are checked, so each
		// word must first stand where its token does.
		colors.forEach((word, color) -> Workbench.waitUntil(word + " coloured",
				() -> color.equals(colorAt(text, source.indexOf(word)))
						&& color.equals(colorAt(text, source.indexOf(word) + word.length() - 1))));
	}

	@Test
	void theViewColorsTheFileItShows() throws Exception {
		Path file = Files.writeString(folder.resolve("source.sql"), SOURCE);
		// The file path is passed as the application argument that SourceView reads.
		SourceView view = Workbench.show(file.toString());
		StyledText text = view.getViewer().getTextWidget();
		// The view shows the file's text unchanged.
		assertEquals(SOURCE, text.getText());
		assertColored(text, SOURCE, Map.of("-- note", RndSyntaxColorProvider.getCommentColor(),
				"SELECT", RndSyntaxColorProvider.getKeywordColor(),
				"name", RndSyntaxColorProvider.getDefaultColor(),
				"'x'", RndSyntaxColorProvider.getStringLiteralColor(),
				"42", RndSyntaxColorProvider.getNumberLiteralColor(),
				"#", RndSyntaxColorProvider.getErrorColor()));
	}

	@Test
	void aRegionThatADeletionLeftBeyondTheDocumentIsNotParsed() throws Exception {
		ISourceViewer viewer = Workbench.show().getViewer();
		RndPresentationReconciler reconciler = new RndPresentationReconcilerFactory().createReconciler(viewer,
				new ExampleParser(), null);
		IDocument document = viewer.getDocument();
		// The region starts 5 past the document's end, and the resolver is null; the test passes
		// when parse returns without throwing.
		reconciler.getRndWordRule().parse(null, document, new Region(document.getLength() + 5, 3));
	}

	@Test
	void theTextChangeReconcilerRecolorsAfterAnEdit() throws Exception {
		Path file = Files.writeString(folder.resolve("source.sql"), SOURCE);
		// Selects RndPresentationReconcilerUsingTextChangeListener through SourceView's
		// -reconciler option.
		SourceView view = Workbench.show(file.toString(), "-reconciler", "textchange");
		StyledText text = view.getViewer().getTextWidget();
		String edited = SOURCE.replace("# ;", "name = 7 ORDER BY total;");
		// The edit goes through the document. Replacing "# ;" ends the statement in a valid
		// condition and ORDER BY, so 7, ORDER BY and total must be coloured anew.
		view.getViewer().getDocument().replace(SOURCE.indexOf("# ;"), 3, "name = 7 ORDER BY total;");
		// Offsets are taken from the edited text, which is what the widget holds after the
		// replace.
		assertColored(text, edited, Map.of("-- note", RndSyntaxColorProvider.getCommentColor(),
				"SELECT", RndSyntaxColorProvider.getKeywordColor(),
				"'x'", RndSyntaxColorProvider.getStringLiteralColor(),
				"7", RndSyntaxColorProvider.getNumberLiteralColor(),
				"ORDER BY", RndSyntaxColorProvider.getKeywordColor(),
				"total", RndSyntaxColorProvider.getDefaultColor()));
	}
}
