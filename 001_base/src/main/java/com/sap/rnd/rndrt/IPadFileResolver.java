package com.sap.rnd.rndrt;

/**
 * Gives a parser the inclusion files it needs. The caller hands it in and the plug-in only passes
 * it on to the parser.
 */
public interface IPadFileResolver {
}
