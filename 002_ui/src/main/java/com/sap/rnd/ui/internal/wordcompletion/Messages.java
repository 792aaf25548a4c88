/*
 * Holds the word-completion UI strings as static fields that NLS fills from the messages bundle in
 * this package when the class loads, matching each field by its name; the private constructor
 * blocks instances.
 */
package com.sap.rnd.ui.internal.wordcompletion;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = Messages.class.getPackageName() + ".messages"; //$NON-NLS-1$
	public static String RndWordCompletion_COMPLETE_WORD_XMSG;
	public static String RndWordCompletion_completion_dialog_title_xtit;
	public static String RndWordCompletion_completion_title_xtit;
	public static String RndWordCompletion_completion_dialog_message_xmsg;
	public static String RndWordCompletion_accept_xbut;
	public static String RndWordCompletion_discard_xbut;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
	
	private Messages() {}
}
