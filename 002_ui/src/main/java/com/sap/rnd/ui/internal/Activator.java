package com.sap.rnd.ui.internal;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The activator of the plug-in.
 */
public class Activator extends Plugin {

	public static final String PLUGIN_ID = "com.sap.rnd.ui"; //$NON-NLS-1$

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Writes the throwable to the plug-in's log.
	 */
	public static void log(Throwable e) {
		if (plugin != null) {
			plugin.getLog().log(Status.error(String.valueOf(e.getMessage()), e));
		}
	}

	/**
	 * Writes the message only when the plug-in's tracing (option com.sap.rnd.ui/debug) is on.
	 */
	public static void trace(String message) {
		if (plugin != null && plugin.isDebugging()) {
			System.out.println(PLUGIN_ID + ": " + message); //$NON-NLS-1$
		}
	}
}
