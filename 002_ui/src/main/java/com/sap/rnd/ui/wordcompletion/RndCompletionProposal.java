/*
 * Abstract proposal whose completion text subclasses must expose and allow replacing.
 */
package com.sap.rnd.ui.wordcompletion;

public abstract class RndCompletionProposal {

    public abstract String getCompletionContent();

    public abstract void setCompletionContent(String content);
}
