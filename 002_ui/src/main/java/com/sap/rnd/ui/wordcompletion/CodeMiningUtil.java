/*
 * Checks once, through reflection, whether the loaded JFace LineHeaderCodeMining class has its own
 * draw method, and caches that answer in a static field for the public accessor.
 */
package com.sap.rnd.ui.wordcompletion;

import java.lang.reflect.Method;

import org.eclipse.jface.text.codemining.LineHeaderCodeMining;

public class CodeMiningUtil {

	/**
	 * Set during class initialization, so the reflection runs once and later calls only read the
	 * cached flag.
	 */
	private static boolean isMultiLineCodeMiningAvailable = isMultilineCodeMiningAvailableInternal();

	public static boolean isMultilineCodeMiningAvailable() {
		return isMultiLineCodeMiningAvailable;
	}

	// Support is detected by whether LineHeaderCodeMining declares a "draw" method
	private static boolean isMultilineCodeMiningAvailableInternal() {
		// getDeclaredMethods lists only methods declared on the class itself, so a draw inherited
		// from a superclass would not count.
		Method[] methods = LineHeaderCodeMining.class.getDeclaredMethods();
		if(methods != null) {
			for (Method method : methods) {
				if("draw".equals(method.getName())) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}
}
