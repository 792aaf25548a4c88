/*
 * Writes parser trace output to a print stream, with a trace level chosen at construction.
 * isActive tells whether a given level is enabled; the print methods don't check it themselves.
 * Each print and println returns the same tracer for chaining, and with a null stream every call
 * writes nothing. Token lexemes are escaped in an entity style before printing, and unescapeLexem
 * turns such text back.
 */
package com.sap.rnd.rndrt.resolver.base;

import com.sap.rnd.rndrt.IParserTrace;
import com.sap.rnd.rndrt.Token;

import java.io.PrintStream;

public class ParserTrace implements IParserTrace
{
	IParserTrace.TraceLevel currentTraceLevel;

	@Override
	public boolean isActive(IParserTrace.TraceLevel traceLevel)
	{
		// Enum compareTo compares declaration order, so a level is active when it is declared at
		// or before the current one; e.g. with the third constant current, the first three are
		// active.
		return ((currentTraceLevel.compareTo(traceLevel) >= 0) ? true : false);
	}

	public ParserTrace(PrintStream stream, IParserTrace.TraceLevel traceLevel)
	{
		m_stream = stream;
		currentTraceLevel = traceLevel;
	}

	private final PrintStream m_stream;

	@Override
	public ParserTrace print(Token tok)
	{
		if (m_stream == null)
		{
			return this;
		}
		m_stream.print("'" + escapeLexem(tok.m_lexem) + "'(" + tok.m_num + ") at [" + tok.m_line + ":" + tok.m_column + "]");
		return this;
	}

	@Override
	public ParserTrace print(int nr)
	{
		if (m_stream == null)
		{
			return this;
		}
		m_stream.print(nr);
		return this;
	}

	@Override
	public ParserTrace print(String s)
	{
		if (m_stream == null)
		{
			return this;
		}
		m_stream.print(s);
		return this;
	}

	@Override
	public ParserTrace println(int nr)
	{
		if (m_stream == null)
		{
			return this;
		}
		m_stream.println(nr);
		return this;
	}

	@Override
	public ParserTrace println(String s)
	{
		if (m_stream == null)
		{
			return this;
		}
		m_stream.println(s);
		return this;
	}

	@Override
	public ParserTrace print(Stackframe stackframe)
	{
		if (m_stream == null)
		{
			return this;
		}
		m_stream.print(stackframe.toString());
		return this;
	}

	@Override
	public ParserTrace print(Enum<?> value)
	{
		if (m_stream == null)
		{
			return this;
		}
		m_stream.print(value.toString());
		return this;
	}

	@Override
	public ParserTrace println(Enum<?> value)
	{
		if (m_stream == null)
		{
			return this;
		}
		m_stream.println(value.toString());
		return this;
	}

	static String escapeLexem(String lexem)
	{
		String s = lexem;
		final String LT = "<";
		final String GT = ">";
		// & must be escaped first, or the & in entities added later would be escaped again, e.g.
		// "<" would end as "&amp;lt;".
		s = s.replaceAll("&", "&" + "amp;");
		// Newlines become the two characters backslash and n; the backslashes are doubled because
		// replaceAll treats a backslash in the replacement as an escape.
		s = s.replaceAll("\n", "\\\\n");
		s = s.replaceAll(LT, "&" + "lt;");
		s = s.replaceAll(GT, "&" + "gt;");
		s = s.replaceAll("\"", "&" + "quot;");
		s = s.replaceAll("'", "&" + "apos;");
		return s;
	}

	public static String unescapeLexem(String lexem)
	{
		String s = lexem;
		// Bracket entities are decoded here even though escapeLexem never produces them.
		s = s.replaceAll("&" + "lbrack;", "[");
		s = s.replaceAll("&" + "rbrack;", "]");
		s = s.replaceAll("&" + "apos;", "'");
		s = s.replaceAll("&" + "quot;", "\"");
		s = s.replaceAll("&" + "gt;", ">");
		s = s.replaceAll("&" + "lt;", "<");
		// Turns the two characters backslash and n back into a newline; the regex pattern doubles
		// the backslash once for Java and once for the regex.
		s = s.replaceAll("\\\\n", "\n");
		// removes the possibility to make "&amp;...." match the next pattern
		s = s.replaceAll("&" + "amp;", "&");
		return s;
	}
}
