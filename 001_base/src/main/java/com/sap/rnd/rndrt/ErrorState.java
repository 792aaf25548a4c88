package com.sap.rnd.rndrt;

/**
 * Whether the parser accepted a token where it stands.
 */
public enum ErrorState {
	Correct, Erroneous
}
