package com.sap.rnd.ui.syntaxcoloring;

import com.sap.rnd.rndrt.IPadFileResolver;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.AbstractDocument;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.widgets.Display;

/**
 * Presentation reconciler that is listening for text changes.
 * On each text change - after some delay - the additional work (parsing and attaching annotations)
 * is scheduled as a job in a non UI thread.
 *
 */
public class RndPresentationReconcilerUsingTextChangeListener extends RndPresentationReconciler {

	public RndPresentationReconcilerUsingTextChangeListener(
			RndColoringWordRule rule,
			ISourceViewer sourceViewer,
			IPadFileResolver resolver,
			boolean doNotWaitForSynchronizableDocumentForSyntaxHighlight,
			boolean doSyntaxHighlightInMainThread,
			RndPresentationReconcilerFactory factory) {
		this(rule, sourceViewer, resolver,
				doNotWaitForSynchronizableDocumentForSyntaxHighlight,
				doSyntaxHighlightInMainThread);
	}

	public RndPresentationReconcilerUsingTextChangeListener(
			RndColoringWordRule wordRule, ISourceViewer sourceViewer, IPadFileResolver resolver) {
		super(wordRule, sourceViewer, resolver);
	}

	public RndPresentationReconcilerUsingTextChangeListener(
			RndColoringWordRule rule,
			ISourceViewer sourceViewer,
			IPadFileResolver resolver,
			boolean doNotWaitForSynchronizableDocumentForSyntaxHighlight,
			boolean doSyntaxHighlightInMainThread) {
		super(rule, sourceViewer, resolver,
				doNotWaitForSynchronizableDocumentForSyntaxHighlight,
				doSyntaxHighlightInMainThread);
	}

	@Override
	protected IRegion extendSourceToValidCode(IDocument document, IRegion region) {
		return super.extendSourceToValidCode(document, region);
	}

	@Override
	protected void startHighlightingJob() {
		// Highlighting here starts only in response to text changes, through the listener
		// registered below.
		addChangeListener();
	}

	private void addChangeListener() {
		sourceViewer.addTextListener(new ITextListener() {
			public void textChanged(TextEvent event) {
				reparseOnTextChanged();
			}
		});
	}
	
	/**
	 * Delay in milliseconds. It is read when a timer is scheduled, so the new value applies from
	 * the next text change.
	 */
	public void setParseDelay(int delayInMS) {
		delay = delayInMS;
	}
	
	/**
	 * Debounce state: count grows with every accepted change, and lastMts holds the last seen
	 * modification stamp (-1 before any).
	 */
	private int delay = 300;
	private long count = 0;
	private long lastMts = -1;
	
	private void reparseOnTextChanged() {
		// Skip the event if the document's modification stamp has not changed since the last one.
		if (sourceViewer != null) {
			final IDocument document = sourceViewer.getDocument();
			// Only an AbstractDocument exposes a stamp. Other documents reparse on every event.
			if (document instanceof AbstractDocument) {
				long mts = ((AbstractDocument) document).getModificationStamp();
				if (mts == lastMts) {
					return;
				}
				lastMts = mts;
			}
		}
		// Debounce: each timer remembers count at scheduling time. With delay 300 and edits at 0,
		// 100 and 200 ms, only the timer from 200 ms still sees an unchanged count when it fires
		// at 500 ms.
		count++;
		Display.getDefault().timerExec(delay, new Runnable() {
			long lCount;
			{
				lCount = count;
			}
	
			@Override
			public void run() {
				// A newer change has been scheduled since this one, so its own timer will do the
				// work.
				if (count != lCount) {
					return;
				}
				Job job = new Job("highlight source") {
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						// The callback writes its results back on the display thread, so the region
						// and the flag that this thread polls are atomic; captured locals must be
						// effectively final.
						final AtomicReference<IRegion> region = new AtomicReference<>();
						final long[] ts = new long[1];
						final AtomicBoolean sourceViewerNotAvailable = new AtomicBoolean();
						getVisibleEditorRegionAndDocumentTimestampAsynchronously(new IRegionAndModificationTimestampCallback() {
							
							@Override
							public void onAvailable(IRegion currentRegion, long currentTs) {
								region.set(currentRegion);
								ts[0] = currentTs;
							}

							@Override
							public void onSourceViewerNotAvailable() {
								sourceViewerNotAvailable.set(true);
							}
						});
						// sleep until event has been processed
						long start = System.currentTimeMillis();
						// Polls every 10 ms for the asynchronously delivered region, for at most
						// 10000 ms. An interrupt is ignored and polling continues.
						while(region.get() == null) {
							try {
								if (!sourceViewerNotAvailable.get() && (System.currentTimeMillis() - start) <= 10000) {
									Thread.sleep(10);
								} else {
									// source viewer gone or no region received in time: give up
									return Status.OK_STATUS;
								}
							} catch(InterruptedException e) {};
						}
						parseAndHighlightSource(region.get());
						return Status.OK_STATUS;
					}
				};
				// A system job is not shown in the progress UI.
				job.setSystem(true);
				// Each job gets a new SerialRule, but all SerialRules conflict with each other, so
				// highlighting jobs run one at a time.
				job.setRule(new SerialRule());
				job.schedule();
			}
		});
	}


	/**
	 * Rule to enforce serial execution of syntax highlight jobs triggered by text change events. Any conflicting
	 * job (i.e. the other job is a SerialRule as well) will not be run until the conflicting job completes.
	 *
	 */
	private static final class SerialRule implements ISchedulingRule {
	
		@Override
		public boolean contains(ISchedulingRule rule) {
			// Contains only itself (identity), so a job cannot acquire any other rule while
			// holding this one.
			if (rule == this){
				return true;
			}
			return false;
		}
		@Override
		public boolean isConflicting(ISchedulingRule rule) {
			return rule instanceof SerialRule;
		}
	}

}
