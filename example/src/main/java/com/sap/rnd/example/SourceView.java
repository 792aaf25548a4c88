/*
 * Builds a source viewer inside the view and rebuilds it each time show is called; the first call
 * comes from createPartControl with the application arguments. show disposes the previous
 * completion and control and configures the presentation reconciler, either the factory's default
 * or the text-change one. It then loads the named file or the sample and wires word completion in
 * the chosen mode, adding a code mining painter only for MINING. The parser and resolver are
 * created once per view and shared by the reconciler and the completion of every rebuild.
 */
package com.sap.rnd.example;

import com.sap.rnd.rndrt.IPadFileResolver;
import com.sap.rnd.ui.syntaxcoloring.RndColoringWordRule;
import com.sap.rnd.ui.syntaxcoloring.RndPresentationReconciler;
import com.sap.rnd.ui.syntaxcoloring.RndPresentationReconcilerFactory;
import com.sap.rnd.ui.syntaxcoloring.RndPresentationReconcilerUsingTextChangeListener;
import com.sap.rnd.ui.wordcompletion.RndCodeMiningCompletion;
import com.sap.rnd.example.ExampleWordCompletion.Mode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.codemining.ICodeMiningProvider;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Shows the file named on the command line, or a sample, in a source viewer that the plug-in
 * colours. Nothing is saved.
 */
public class SourceView extends ViewPart {

	/**
	 * The example's perspective places the view by this id.
	 */
	public static final String ID = "com.sap.rnd.example.sourceView"; //$NON-NLS-1$

	/**
	 * Shown when no file argument is given; the second statement has ";" right after WHERE, which
	 * the parser marks erroneous, so an error colour is visible.
	 */
	static final String SAMPLE = """
			-- orders of one customer
			SELECT id, amount FROM orders WHERE customer = 'ACME' AND amount > 100 ORDER BY id;
			SELECT * FROM customers WHERE ;
			""";

	/**
	 * An empty resolver; ExampleParser never reads it, and it is handed to both the reconciler and
	 * the completion.
	 */
	private final IPadFileResolver resolver = new IPadFileResolver() {
	};
	private final ExampleParser parser = new ExampleParser();
	/**
	 * Kept from createPartControl so that show can build a new viewer in it later.
	 */
	private Composite parent;
	private SourceViewer viewer;
	private ExampleWordCompletion completion;
	private RndCodeMiningCompletion mining;

	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;
		show(List.of(Platform.getApplicationArgs()));
	}

	/**
	 * Shows the file that the arguments name, or the sample, coloured by the reconciler and
	 * completed in the mode that they choose, in place of what the view showed before.
	 */
	public void show(List<String> args) {
		// On a later call the previous completion and viewer control are disposed, so the widgets
		// of earlier calls do not pile up in the parent; the first call has no viewer and skips
		// this.
		if (viewer != null) {
			completion.dispose();
			viewer.getControl().dispose();
		}
		// Anything after -reconciler but "textchange", or no such option, keeps the factory's
		// default reconciler.
		boolean textChange = "textchange".equals(option(args, "-reconciler")); //$NON-NLS-1$ //$NON-NLS-2$
		// Null when -completion is absent or is the last argument, which selects BOX below.
		String mode = option(args, "-completion"); //$NON-NLS-1$
		viewer = new SourceViewer(parent, null, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		viewer.configure(new SourceViewerConfiguration() {
			@Override
			public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
				// Only the step that creates the reconciler is overridden, so the text-change
				// variant gets the same word rule, viewer and resolver that the factory built.
				return new RndPresentationReconcilerFactory() {
					@Override
					protected RndPresentationReconciler createRndPresentationReconciler(ISourceViewer sourceViewer,
							IPadFileResolver resolver, RndColoringWordRule wordRule) {
						return textChange
								? new RndPresentationReconcilerUsingTextChangeListener(wordRule, sourceViewer, resolver, true, false)
								: super.createRndPresentationReconciler(sourceViewer, resolver, wordRule);
					}
				}.createReconciler(sourceViewer, parser, resolver);
			}
		});
		// A file that cannot be read throws an IllegalArgumentException from read at this point.
		viewer.setDocument(new Document(read(args)), new AnnotationModel());

		// Upper-casing lets "-completion mining" give MINING; a word that names no Mode makes
		// valueOf throw IllegalArgumentException.
		Mode completionMode = mode == null ? Mode.BOX : Mode.valueOf(mode.toUpperCase(Locale.ENGLISH));
		// Null outside MINING mode, which is also what getMining then returns.
		mining = completionMode == Mode.MINING ? new RndCodeMiningCompletion() : null;
		if (mining != null) {
			// the viewer draws code minings through an annotation painter
			AnnotationPainter painter = new AnnotationPainter(viewer, null);
			viewer.addPainter(painter);
			viewer.setCodeMiningAnnotationPainter(painter);
			viewer.setCodeMiningProviders(new ICodeMiningProvider[] { mining });
		}
		// A new store on each show, over the instance scope of the node whose default
		// PreferenceInitializer sets.
		completion = new ExampleWordCompletion(viewer, parser, resolver,
				new ScopedPreferenceStore(InstanceScope.INSTANCE, ExampleWordCompletion.PREFERENCE_NODE), completionMode, mining);
		// Called last, once the viewer, its document and the mining provider are in place.
		completion.addKeywordCompletionListener();
		// The new control was added after the parent's earlier layout, so the parent is laid out
		// again.
		parent.layout();
	}

	@Override
	public void dispose() {
		// Null when createPartControl never ran; the viewer's control is disposed with its parent.
		if (completion != null) {
			completion.dispose();
		}
		super.dispose();
	}

	/**
	 * @return the text of the file that the arguments name, or the sample
	 */
	private static String read(List<String> args) {
		// Each option is skipped together with its value, so the first other argument not starting
		// with "-" names the file. For "a.sql -completion box" that is a.sql; for "-completion
		// box" alone the sample is used.
		for (int i = 0; i < args.size(); i++) {
			if (args.get(i).equals("-reconciler") || args.get(i).equals("-completion")) { //$NON-NLS-1$ //$NON-NLS-2$
				i++;
			} else if (!args.get(i).startsWith("-")) { //$NON-NLS-1$
				try {
					return Files.readString(Path.of(args.get(i)));
				} catch (IOException e) {
					// Unchecked, so show and createPartControl need no throws clause.
					throw new IllegalArgumentException(e);
				}
			}
		}
		return SAMPLE;
	}

	private static String option(List<String> args, String name) {
		int i = args.indexOf(name);
		// Only the first occurrence of the name is read, and a name given last with no value after
		// it counts as absent.
		return i >= 0 && i + 1 < args.size() ? args.get(i + 1) : null;
	}

	/**
	 * These getters return the objects of the latest show; getMining is null outside MINING mode.
	 */
	public SourceViewer getViewer() {
		return viewer;
	}

	public ExampleWordCompletion getCompletion() {
		return completion;
	}

	public RndCodeMiningCompletion getMining() {
		return mining;
	}

	@Override
	public void setFocus() {
		// Requires the viewer that createPartControl made.
		viewer.getTextWidget().setFocus();
	}
}
