/*
 * Runs syntax coloring from a background job that reschedules itself about every 100 ms. On each
 * pass it reads the editor's visible lines, widened by one screen above and one below, together
 * with the document modification stamp, on the UI thread. When either value has changed, it parses
 * the document through the word rule and applies a new presentation, provided the visible range
 * has not moved in the meantime. The createPresentation override does two more things. It shifts
 * stored identifier offsets after an edit that a line diff shows to be a single change. It also
 * cuts damage longer than 10000 characters down to the visible lines. Every highlighting job uses
 * a SerialRule, so no two of them run at the same time.
 */
package com.sap.rnd.ui.syntaxcoloring;

import com.sap.rnd.rndrt.IPadFileResolver;
import com.sap.rnd.rndrt.IRndParser;
import com.sap.rnd.ui.internal.Activator;
import com.sap.rnd.ui.internal.syntaxcoloring.TextRangeComparator;

import org.eclipse.compare.rangedifferencer.RangeDifference;
import org.eclipse.compare.rangedifferencer.RangeDifferencer;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.JFaceTextUtil;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.presentation.IPresentationRepairer;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;

public class RndPresentationReconciler extends PresentationReconciler {

  protected final ISourceViewer sourceViewer;

  /**
   * Only exposed through its getter.
   */
  private boolean doNotWaitForSynchronizableDocumentForSyntaxHighlight = false;
  private boolean doSyntaxHighlightInMainThread = false;

  private IPadFileResolver resolver;

  /**
   * Visible range and modification stamp of the last pass of the highlighting job; a pass that
   * sees both unchanged skips parsing.
   */
  protected IRegion lastVisibleEditorRegion;
  protected long lastVisibileDocumentTimestamp;
  private final RndColoringWordRule wordRule;

  public RndPresentationReconciler(final RndColoringWordRule wordRule,
      final ISourceViewer sourceViewer, final IPadFileResolver resolver) {
    super();
    this.wordRule = wordRule;
    this.sourceViewer = sourceViewer;

    this.resolver = resolver;


    // Polling starts as soon as the instance exists and goes on until the viewer or its document
    // is gone.
    this.startHighlightingJob();
  }

  public RndPresentationReconciler(final RndColoringWordRule wordRule,
          final ISourceViewer sourceViewer, final IPadFileResolver resolver,
          final RndPresentationReconcilerFactory f
          ) {
	  this(wordRule, sourceViewer, resolver);

  }

  public RndPresentationReconciler(final RndColoringWordRule rule, final ISourceViewer sourceViewer,
      final IPadFileResolver resolver,
      final boolean doNotWaitForSynchronizableDocumentForSyntaxHighlight,
      final boolean doSyntaxHighlightInMainThread,
      final RndPresentationReconcilerFactory f) {
    this(rule,  sourceViewer,resolver,  doNotWaitForSynchronizableDocumentForSyntaxHighlight,
        doSyntaxHighlightInMainThread);

  }

  public RndPresentationReconciler(final RndColoringWordRule rule, final ISourceViewer sourceViewer,
      final IPadFileResolver resolver,
      final boolean doNotWaitForSynchronizableDocumentForSyntaxHighlight,
      final boolean doSyntaxHighlightInMainThread) {
    this(rule, sourceViewer, resolver);
    this.doNotWaitForSynchronizableDocumentForSyntaxHighlight = doNotWaitForSynchronizableDocumentForSyntaxHighlight;
    this.doSyntaxHighlightInMainThread = doSyntaxHighlightInMainThread;
  }


  public RndColoringWordRule getRndWordRule() {
    return this.wordRule;
  }

  protected void startHighlightingJob() {

    Job job = new Job("highlight source") {

      @Override
      protected IStatus run(final IProgressMonitor monitor) {

    	  // One-element arrays let the callback hand its results to this thread. The callback runs
    	  // later on the UI thread through asyncExec, unless this code already runs on the UI
    	  // thread.
    	  final IRegion[] region=new IRegion[1];
    	  final long[] ts=new long[1];
    	  final boolean[] sourceViewerNotAvailable=new boolean[1];
    	  RndPresentationReconciler.this.getVisibleEditorRegionAndDocumentTimestampAsynchronously(new IRegionAndModificationTimestampCallback() {
			@Override
			public void onAvailable(IRegion currentRegion, long currentTs) {
				region[0]=currentRegion;
				ts[0]=currentTs;
			}
			@Override
			public void onSourceViewerNotAvailable() {
				sourceViewerNotAvailable[0]=true;
			}
		});

        long start = System.currentTimeMillis();
        // Checks for the result every 10 ms. An unavailable viewer ends polling for good; after 10
        // seconds without a region, a fresh job is scheduled instead.
        while(region[0]==null) {
          try{
        	if(sourceViewerNotAvailable[0])
        		return Status.OK_STATUS; //source viewer or its document is gone
          	if(System.currentTimeMillis()-start>10000) {

        		//timed out waiting for the visible region, reschedule
        		startHighlightingJob();
        		return Status.OK_STATUS;
          	}
            Thread.sleep(10);
          } catch (InterruptedException e) {
            // Interruption is ignored and waiting goes on.
            continue;
          }
        }


        // If neither the visible range nor the document has changed since the last pass, no parse
        // is needed.
        if (region[0].equals(lastVisibleEditorRegion)
            && ts[0] == lastVisibileDocumentTimestamp) {
          // do nothing
        } else {
          parseAndHighlightSource(region[0]);
        }

        lastVisibleEditorRegion = region[0];
        lastVisibileDocumentTimestamp = ts[0];

        // Each pass schedules the next one, 100 ms after scheduling, which keeps the polling loop
        // alive.
        startHighlightingJob();
        return Status.OK_STATUS;

      }
    };
    // A new rule is made for each job, but isConflicting accepts any SerialRule, so highlighting
    // jobs from every reconciler instance run one at a time.
    job.setRule(new SerialRule());
    job.setSystem(true);
    job.schedule(100);
  }

  private static final class SerialRule implements ISchedulingRule {

    /**
     * A rule contains only itself.
     */
    public boolean contains(final ISchedulingRule rule) {
      if (rule == this) {
        return true;
      }
      return false;
    }

    public boolean isConflicting(final ISchedulingRule rule) {
      return rule instanceof SerialRule;
    }
  }

  /**
   * Zero or less, including the initial -1, means parsing runs right away on the job thread.
   */
  private int delay = -1;

  public void setDelayedParsing(final int delayInMS) {
    delay = delayInMS;
  }

  private long count = 0;

  /**
   * Debounces parsing. Each request bumps count, and the delayed job remembers the value it saw.
   * When the job runs, a newer request means it does nothing. For example, three requests inside
   * one delay leave count at 3, and only the third job parses. While the word rule has no
   * identifiers yet, the parse runs at once.
   */
  protected void parseAndHighlightSource(final IRegion region) {
    if (delay > 0) {
      if (this.wordRule.getIdentifiers() == null) {
        parseAndHighlightSourceSynchronously(region);
      } else {
        count++;
        Job delayed = new Job("") {
          long lCount;

          {
            // The instance initializer captures count when the job is created, not when it runs.
            lCount = count;
          }

          @Override
          protected IStatus run(final IProgressMonitor monitor) {

            if (lCount != count) {
              return Status.OK_STATUS;
            }

            parseAndHighlightSourceSynchronously(region);

            return Status.OK_STATUS;

          }
        };
        delayed.setSystem(true);
        delayed.schedule(delay);

      }
    } else {
      parseAndHighlightSourceSynchronously(region);
    }
  }

  /**
   * Parses the extended region, which is the whole document by default, then applies the result
   * only if the visible range is still the one it was asked for.
   */
  protected void parseAndHighlightSourceSynchronously(final IRegion region) {

    try {
      IDocument document = this.sourceViewer.getDocument();
      IRegion extendedRegion = extendSourceToValidCode(document, region);

      this.getRndWordRule().parse(this.resolver, document, extendedRegion);

      showHighlightingInEditor(region, extendedRegion);

    } catch (BadLocationException e) {
      log(e);

    } catch (NullPointerException e) {
      // A NullPointerException is swallowed only when the viewer or its document has gone away in
      // the meantime; otherwise it is rethrown.
      if (this.sourceViewer != null && this.sourceViewer.getDocument() != null) {
        throw e;

      }
    }

  }

  /**
   * The resolver is always replaced. The parser reaches the syntax service only when that service
   * is an RndSourceSyntaxService.
   */
  public void setParserAndResolver(IRndParser parser, IPadFileResolver resolver) {

    this.resolver = resolver;

    RndColoringWordRule rule = this.getRndWordRule();
    if (rule != null) {
      IRndSourceSyntaxService syntaxService = rule.getSyntaxService();
      if (syntaxService instanceof RndSourceSyntaxService) {
    	  RndSourceSyntaxService r = (RndSourceSyntaxService) syntaxService;
    	  r.setParser(parser);
      }
    }
  }

  /**
   * Parses and recolors the given region at once on the calling thread, without the visibility
   * check or the delay used by the job path. Changing the presentation touches the SWT widget, so
   * this belongs on the UI thread.
   */
  public void retriggerColoring(final IRegion region) {

    try {
      IDocument document = this.sourceViewer.getDocument();
      this.getRndWordRule().parse(this.resolver, document, region);
      TextPresentation presentation = createPresentation(region, document);
      this.sourceViewer.changeTextPresentation(presentation, false);
    } catch (BadLocationException e) {
      Activator.log(e);
    }

  }

  /**
   * If the view has scrolled since parsing started, the result is dropped; a later pass of the job
   * will parse for the new range.
   */
  private void showHighlightingInEditor(final IRegion region, final IRegion extendedRegion) {

    getVisibleEditorRegionAndDocumentTimestampAsynchronously(new IRegionAndModificationTimestampCallback() {

      @Override
      public void onAvailable(final IRegion currentRegion, final long modificationTimestamp) {
        if (currentRegion != null && currentRegion.equals(region)) {
          IDocument document = RndPresentationReconciler.this.sourceViewer.getDocument();
          // This call goes straight to the inherited createPresentation and skips the offset
          // shifting and clipping of the override below.
          TextPresentation presentation = RndPresentationReconciler.this.createPresentationEnableColoring(extendedRegion, document);

          RndPresentationReconciler.this.sourceViewer.changeTextPresentation(presentation, false);
        }
      }

	@Override
	public void onSourceViewerNotAvailable() {

	}

    });

  }

  /**
   * Ignores the requested region and always returns the whole document.
   */
  protected IRegion extendSourceToValidCode(IDocument document, final IRegion region) {
    return new Region(0, document.getLength());

  }

  private void log(final Exception e) {
    Activator.log(e);
  }


  public interface IRegionAndModificationTimestampCallback {
    public void onAvailable(IRegion region, long modificationTimestamp);

	public void onSourceViewerNotAvailable();
  }

  /**
   * Blocking variant. syncExec runs the request on the UI thread, where Display.getCurrent is
   * non-null, so the callback runs inline and the results are set before syncExec returns. An
   * unavailable viewer leaves the region null and the stamp 0.
   */
  protected void getVisibleEditorRegionAndDocumentTimestamp(final IRegion[] resultRegion,
          final long[] resultModificationTimestamp) {

	final IRegion[] region=new IRegion[1];
	final long[] ts=new long[1];
	final boolean[] notAvailable=new boolean[1];
	Display.getDefault().syncExec(new Runnable() {

		@Override
		public void run() {
			getVisibleEditorRegionAndDocumentTimestampAsynchronously(new IRegionAndModificationTimestampCallback() {

				@Override
				public void onSourceViewerNotAvailable() {
					notAvailable[0]=true;
				}

				@Override
				public void onAvailable(IRegion currentRegion,
						long modificationTimestamp) {
					region[0]=currentRegion;
					ts[0]=modificationTimestamp;
				}
			});

		}
	});

	resultRegion[0]=region[0];
	resultModificationTimestamp[0]=ts[0];

  }

  /**
   * The callback is skipped when a NullPointerException is logged or an SWTException is raised
   * inside the runnable.
   */
  public void getVisibleEditorRegionAndDocumentTimestampAsynchronously(
          final IRegionAndModificationTimestampCallback callback) {
    Runnable r = new Runnable() {

      public void run() {
    	  long ts=0;
    	  IRegion region=null;
    	  try {
        if (RndPresentationReconciler.this.sourceViewer == null || RndPresentationReconciler.this.sourceViewer.getDocument() == null) {
        	callback.onSourceViewerNotAvailable();
          return;
        }
        int start = RndPresentationReconciler.this.sourceViewer.getTopIndexStartOffset();
        int end = RndPresentationReconciler.this.sourceViewer.getBottomIndexEndOffset();

        IDocument document = RndPresentationReconciler.this.sourceViewer.getDocument();

        // Documents without IDocumentExtension4 always report stamp 0, so only a change in the
        // visible range can trigger a reparse for them.
        if(document instanceof IDocumentExtension4)
          ts = ((IDocumentExtension4)document).getModificationStamp();
        else
          ts=0;

        int startLine = 0;
        try {
          startLine = document.getLineOfOffset(start);
        } catch (BadLocationException e1) {
          startLine = 0;
        }

        int endLine = 0;
        try {
          endLine = document.getLineOfOffset(end);
        } catch (BadLocationException e1) {
          endLine = 0;
        }
        // add range of visible lines
        int visibleLines = endLine - startLine;

        if ((startLine - visibleLines) < 0)
          startLine = 0;
        else
          startLine = startLine - visibleLines;

        try {
          int lastLineOfDocument = document.getLineOfOffset(document.getLength());
          if ((endLine+ visibleLines) > lastLineOfDocument)
            endLine = lastLineOfDocument;
          else
            endLine = endLine + visibleLines;
        } catch (BadLocationException e) {
        }

        try {
          start = document.getLineOffset(startLine);
        } catch (BadLocationException e1) {
        }
        try {
          // The end covers the last line including its delimiter, limited to the last character.
          // The region length then counts both ends; for example, start 0 with end 499 gives
          // length 500.
          end = document.getLineOffset(endLine) + document.getLineLength(endLine);
          if (end >= document.getLength())
            end = document.getLength() - 1;
        } catch (BadLocationException e) {
        }
        region = new Region(start, end - start + 1);

      	callback.onAvailable(region, ts);

    	  }
    	  catch(NullPointerException e) {
    		  log(e);
    	  }
    	  catch(SWTException e) {
    	  }

      }
    };

    // On the UI thread the lookup runs inline; from any other thread it is queued and the callback
    // fires later.
    if (Display.getCurrent() != null)
      r.run();
    else
      Display.getDefault().asyncExec(r);

  }


  public boolean isDoNotWaitForSynchronizableDocumentForSyntaxHighlight() {
    return this.doNotWaitForSynchronizableDocumentForSyntaxHighlight;
  }

  private TextPresentation createPresentationEnableColoring(final IRegion damage,
          final IDocument document) {
    return super.createPresentation(damage, document);
  }

  @Override
  protected TextPresentation createPresentation(IRegion damage, final IDocument document) {


    // Damage over the whole document means a full reparse result may already exist, so identifier
    // offsets from the last parse are shifted to match the new text before coloring.
    if ( damage.getOffset() ==0 && damage.getLength() == document.getLength() ) {
      // adjust document offsets

      String lastSource = this.wordRule.getLastSourceOfSetIdentifiers();
      String newSource = document.get();
      // Without an earlier parse, or when the text is unchanged, nothing needs shifting.
      if(lastSource==null || lastSource.equals(newSource)) {
    	  return super.createPresentation(damage, document);
      }

      if(newSource != null) {
        TextRangeComparator left = new TextRangeComparator(lastSource, TextRangeComparator.CompareMode.LINE);
        TextRangeComparator right = new TextRangeComparator(newSource, TextRangeComparator.CompareMode.LINE);

        RangeDifference[] differences = RangeDifferencer.findDifferences(left, right);

        // Offsets are shifted only when the line diff finds exactly one changed block. The delta
        // is the new block length minus the old one; replacing a 12-character line with a
        // 15-character line gives 3, applied from where the block starts in the new text.
        if (differences.length == 1) {

          RangeDifference lastDiff = differences[differences.length - 1];

          TextRangeComparator.TextRange rightRange = right.getRange(lastDiff.rightStart(), lastDiff.rightLength());
          TextRangeComparator.TextRange leftRange = left.getRange(lastDiff.leftStart(), lastDiff.leftLength());

          int delta = rightRange.length - leftRange.length;

          int offsetWhereSourceDiffers = rightRange.offset;
          this.wordRule.updateIdentifierOffsets(offsetWhereSourceDiffers, document.getLength(), delta, document);

          final IRegion[] region=new IRegion[1];
    	  final long[] ts=new long[1];
    	  final boolean[] sourceViewerNotAvailable=new boolean[1];
    	  // Called from a non-UI thread, the lookup is only queued, so region[0] is still null
    	  // below and the whole document becomes the damage.
    	  getVisibleEditorRegionAndDocumentTimestampAsynchronously(new IRegionAndModificationTimestampCallback() {
			@Override
			public void onAvailable(IRegion currentRegion, long modificationTimestamp) {
				region[0]=currentRegion;
				ts[0]=modificationTimestamp;
			}
			@Override
			public void onSourceViewerNotAvailable() {
				sourceViewerNotAvailable[0]=true;
			}
		});

          IRegion extendedRegion = null;

          if (region[0] != null && !sourceViewerNotAvailable[0]) {
            extendedRegion = extendSourceToValidCode(document, region[0]);
          } else {
            extendedRegion = new Region(0, document.getLength());
          }
          damage = extendedRegion;

        }
      }

    }

    // Large damage is cut to the lines visible on screen, so style ranges are computed only for
    // text the user can see.
    if (damage.getLength() > 10000) {
      IRegion clippingRegion = computeClippingRegion();
      // When the view starts at offset 0, a region stored by
      // computeVisibleRegionAndUseItForNextCreatePresentationCall is used once if it is non-empty.
      // Otherwise the whole damage is used. Without a clipping region nothing overlaps it.
      if(clippingRegion != null && clippingRegion.getOffset() == 0) {
        if(computedClippingRegionForNextCreatePresentationCall != null) {
          if(computedClippingRegionForNextCreatePresentationCall.getLength() != 0) {
            clippingRegion = computedClippingRegionForNextCreatePresentationCall;
          }
          computedClippingRegionForNextCreatePresentationCall = null;
        } else {
          clippingRegion = damage;
        }
        return super.createPresentation(clippingRegion, document);
      } else if (isOverlapping(damage, clippingRegion)) {
        return super.createPresentation(clippingRegion, document);
      } else {
        return null;
      }
    } else {
      return super.createPresentation(damage, document);
    }
  }

    /**
     * True when either end of inner lies within outer, with both bounds inclusive; for example,
     * inner 5000..5800 against outer 0..20000. Null or negative values give false.
     */
    private boolean isOverlapping(final IRegion outer, final IRegion inner) {
    if (outer == null || inner == null) {
      return false;
    }
    if (inner.getOffset() < 0 || inner.getLength() < 0 || outer.getOffset() < 0 || outer.getLength() < 0) {
      return false;
    }

    final int outerLeft = outer.getOffset();
    final int outerRight = outerLeft + outer.getLength();

    final int innerLeft = inner.getOffset();
    final int innerRight = innerLeft + inner.getLength();

    if (innerLeft >= outerLeft && innerLeft <= outerRight) { // left inner inside outer
      return true;
    }

    if (innerRight >= outerLeft && innerRight <= outerRight) { // right inner inside outer
      return true;
    }

    return false;
  }

  /**
   * Start offset of the topmost line that is even partly visible, or -1 when the viewer, widget or
   * line offset cannot be obtained.
   */
  private int getInclusiveTopIndexStartOffset() {
    if (this.sourceViewer == null)
      return -1;

    StyledText textWidget = this.sourceViewer.getTextWidget();
    if (textWidget == null || textWidget.isDisposed())
      return -1;

    int top = JFaceTextUtil.getPartialTopIndex(this.sourceViewer);
    try {
      IDocument document = this.sourceViewer.getDocument();
      return document.getLineOffset(top);
    } catch (BadLocationException e) {
      return -1;
    }
  }

  private IRegion computeClippingRegion() {
    int vOffset = getInclusiveTopIndexStartOffset();
    if (vOffset == -1) {
      return null;
    }
    int vLength = getExclusiveBottomIndexEndOffset() - vOffset;
    return new Region(vOffset, vLength);
  }

  /**
   * End offset of the bottommost partly visible line including its delimiter; an index past the
   * last line is moved back to the last line.
   */
  private int getExclusiveBottomIndexEndOffset() {

    if (this.sourceViewer == null)
      return -1;

    StyledText textWidget = this.sourceViewer.getTextWidget();
    if (textWidget == null || textWidget.isDisposed())
      return -1;

    int bottom = JFaceTextUtil.getPartialBottomIndex(this.sourceViewer);
    try {
      IDocument document = this.sourceViewer.getDocument();
      if(bottom >= document.getNumberOfLines()) {
        bottom = document.getNumberOfLines() -1;
      }
      return document.getLineOffset(bottom) + document.getLineLength(bottom);
    } catch (BadLocationException e) {
      return -1;
    }
  }

  /**
   * When set, getRepairer hides every RndDamageRepairer, so no coloring is done for those content
   * types.
   */
  boolean disableColoring = false;
	/**
	 * One-shot clipping region, used and cleared by the next large createPresentation while the
	 * view starts at offset 0.
	 */
	private IRegion computedClippingRegionForNextCreatePresentationCall;

  @Override
  public IPresentationRepairer getRepairer(final String contentType) {
    IPresentationRepairer repairer = super.getRepairer(contentType);

    if (this.disableColoring) {
      if (repairer instanceof RndDamageRepairer) {
        return null;
      }
    }
    return repairer;
  }

  public void clear() {
  }

  /**
   * No-op here, although RndDamageRepairer calls it for each new damage computation.
   */
  public void addDocumentEvent(final DocumentEvent e, final String source, final long lastTimestampFromAbapDamageRepairer) {
  }

  /**
   * Only the word rule is disposed; the highlighting job stops by itself once the viewer or its
   * document is unavailable.
   */
  public void dispose() {

    if(this.wordRule != null)
      this.wordRule.dispose();

  }

  /**
   * Captures the current visible range for the next createPresentation call on damage longer than
   * 10000 characters.
   */
  public void computeVisibleRegionAndUseItForNextCreatePresentationCall() {
    computedClippingRegionForNextCreatePresentationCall = computeClippingRegion();
  }

}
