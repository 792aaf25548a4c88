/*
 * Turns each document change into a damage region and turns scanner tokens into style ranges for
 * the editor widget. For every new event it makes a copy, hands that copy and the full text to the
 * reconciler when the reconciler is an RndPresentationReconciler, and returns the inherited damage
 * region wrapped together with the copy. createPresentation scans only regions that lie inside the
 * document. addRange builds style ranges directly while the viewer's widget is live and the offset
 * falls inside its text.
 */
package com.sap.rnd.ui.syntaxcoloring;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;

public class RndDamageRepairer extends DefaultDamagerRepairer {

  RuleBasedScanner scanner;
  private final PresentationReconciler reconciler;
  private final ISourceViewer sourceViewer;

  public RndDamageRepairer(final RuleBasedScanner scanner, final PresentationReconciler reconciler,
          final ISourceViewer sourceViewer) {
    super(scanner);
    this.scanner = scanner;
    this.reconciler = reconciler;
    this.sourceViewer = sourceViewer;
  }

  DocumentEvent lastDocumentEvent = null;
  IRegion lastRegion = null;

  @Override
  public IRegion getDamageRegion(final ITypedRegion partition, final DocumentEvent e,
          final boolean documentPartitioningChanged) {
    try {
      // lastDocumentEvent holds the copy built below, not the caller's event, so the cached region
      // comes back only when this same copy object is passed in again.
      if (e == lastDocumentEvent) {
        return lastRegion;
      }
      String source = e.getDocument().get();
      DocumentEvent eCopy = new DocumentEvent(e.getDocument(), e.getOffset(), e.getLength(), e.getText());

      // A change at offset 0 whose text equals the whole current document is a full replacement;
      // zeroing its length makes the inherited damage computation treat it as a plain insertion.
      if (eCopy.getOffset() == 0 && source.equals(eCopy.getText())) {
        eCopy.fLength = 0;
      }

      lastDocumentEvent = eCopy;

      // Every new damage computation reaches the reconciler first, so it sees the copied event
      // before the region is returned.
      if (reconciler instanceof RndPresentationReconciler) {
        ((RndPresentationReconciler) reconciler).addDocumentEvent(eCopy, source, System.currentTimeMillis());
      }
      lastRegion = new RegionWithDocument(super.getDamageRegion(partition, eCopy, documentPartitioningChanged),
              eCopy);
      return lastRegion;
    } catch (NullPointerException ex) {
      return lastRegion;
    } catch (Exception exp) {
      throw new RuntimeException(exp);
    }
  }

  /**
   * Region that carries the event copy which produced it, so code that receives the damage region
   * can also get at the change.
   */
  public static class RegionWithDocument extends Region {
    public DocumentEvent e;

    public RegionWithDocument(IRegion r, DocumentEvent e) {
      super(r.getOffset(), r.getLength());
      this.e = e;
    }
  }

  public boolean isNoRedrawingNecessary(final String newDocumentText, final String lastDocumentText) {
    if (newDocumentText.equals(lastDocumentText) && newDocumentText.length() == lastDocumentText.length()) {
      return true;
    }

    return false;
  }

  /**
   * After this, fDocument is null and createPresentation returns at once without scanning.
   */
  public void clear() {

    this.scanner = null;

    setDocument(null);

  }

  @Override
  public void createPresentation(final TextPresentation presentation, final ITypedRegion region) {

    if (fDocument == null || region == null) {
      return;
    }

    int offset = region.getOffset();

    if (offset <= -1) {
      return;
    }

    int documentLength = fDocument.getLength();
    int len = region.getLength();

    // A region that reaches past the end of the text is skipped rather than scanned; for example,
    // offset 90 with length 20 in a 100-character document.
    if (offset + len > documentLength) {
      return;
    }
    super.createPresentation(presentation, region);

  }

  @Override
  protected void addRange(final TextPresentation presentation, final int offset, final int length,
          final TextAttribute attr) {
    if (sourceViewer != null) {
      StyledText tw = sourceViewer.getTextWidget();

      // A disposed widget, an offset outside the widget's text, or a null attribute falls through
      // to the inherited addRange.
      if (tw.isDisposed() || offset < 0 || offset >= tw.getCharCount()) {
      } else {

        if (attr != null) {
          final int style = attr.getStyle();
          // Only the italic, bold and normal bits become the font style; strikethrough and
          // underline are turned into the separate flags below.
          final int fontStyle = style & (SWT.ITALIC | SWT.BOLD | SWT.NORMAL);
          final StyleRange styleRange = new StyleRange(offset, length, attr.getForeground(), attr.getBackground(),
                  fontStyle);

          styleRange.strikeout = (style & TextAttribute.STRIKETHROUGH) != 0;
          styleRange.underline = (style & TextAttribute.UNDERLINE) != 0;
          styleRange.font = attr.getFont();
          // The source attribute is kept on the range so it can be read back from the
          // presentation.
          styleRange.data = attr;

          presentation.addStyleRange(styleRange);

          return;
        }

      }

    }
    super.addRange(presentation, offset, length, attr);
  }

}
