/*
 * Records an error entry for each token the parser reports as not allowed, naming the rule of the
 * current stack frame, and keeps the list on the parser instead of in its context. The list is
 * emptied whenever input is reset.
 */
package com.sap.rnd.rndrt.resolver.base;

import com.sap.rnd.rndrt.IByteCode;
import com.sap.rnd.rndrt.IParserScanner;
import com.sap.rnd.rndrt.IRNDContext;
import com.sap.rnd.rndrt.RNDErrorInfo;
import com.sap.rnd.rndrt.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Error bookkeeping externally to the parser context.
 */
public abstract class ErrorCollectingParser extends Parser
{
	@Override
	protected void recordTokenError(IRNDPath path, Token tok)
	{
		IRNDContext ctx = getContext();
		String rulename = "(unknown)";
		try
		{
			// A null anywhere in this chain, such as no current stack frame, leaves the rule name
			// as "(unknown)" rather than failing the error report.
			rulename = ctx.getStackframe().getRuleInfo().getRuleName();
		}
		catch (NullPointerException e)
		{
		}
		m_error_infos.add(new RNDErrorInfo(tok, "\"" + tok.m_lexem + "\" is not allowed in rule " + rulename));
	}

	private final List<RNDErrorInfo> m_error_infos;

	public ErrorCollectingParser(IByteCode byte_code, IParserScanner scanner)
	{
		super(byte_code, scanner);
		m_error_infos = new ArrayList<RNDErrorInfo>();
	}

	@Override
	public void onResetInput()
	{
		// Clears before delegating, so the list holds only errors from input read after the reset.
		m_error_infos.clear();
		super.onResetInput();
	}

	@Deprecated
	public List<RNDErrorInfo> getErrorInfos()
	{
		// Returns a read-only view, so callers can't change the list but do see entries added
		// later.
		return Collections.unmodifiableList(m_error_infos);
	}
}
