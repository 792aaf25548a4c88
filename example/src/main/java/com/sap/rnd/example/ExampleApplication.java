package com.sap.rnd.example;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * Opens a workbench window that shows one source view. Its arguments: [FILE] [-reconciler
 * textchange] [-completion box|mining|dialog].
 */
public class ExampleApplication implements IApplication {

	/**
	 * The workbench advisor of the example, opening the window with the example's perspective.
	 */
	public static class Advisor extends WorkbenchAdvisor {
		@Override
		public String getInitialWindowPerspectiveId() {
			return Perspective.ID;
		}
	}

	/**
	 * The source view alone, without an editor area.
	 */
	public static class Perspective implements IPerspectiveFactory {
		public static final String ID = "com.sap.rnd.example.perspective"; //$NON-NLS-1$

		@Override
		public void createInitialLayout(IPageLayout layout) {
			layout.setEditorAreaVisible(false);
			layout.addStandaloneView(SourceView.ID, false, IPageLayout.LEFT, 1.0f, layout.getEditorArea());
		}
	}

	@Override
	public Object start(IApplicationContext context) throws Exception {
		return run(new Advisor());
	}

	/**
	 * Runs the workbench with the given advisor until it closes.
	 */
	public static Object run(WorkbenchAdvisor advisor) {
		Display display = PlatformUI.createDisplay();
		try {
			int code = PlatformUI.createAndRunWorkbench(display, advisor);
			return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	@Override
	public void stop() {
		if (PlatformUI.isWorkbenchRunning()) {
			Display display = PlatformUI.getWorkbench().getDisplay();
			display.syncExec(() -> PlatformUI.getWorkbench().close());
		}
	}
}
