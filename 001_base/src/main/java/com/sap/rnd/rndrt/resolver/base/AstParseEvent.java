/*
 * Holds one parse event, either a node open or close for a byte-code index at an input position or
 * a property change, and maps its Kind to and from a compact folded byte. Kind values are chosen
 * so bit tests classify them: odd values open, and values whose low four bits are zero set
 * properties. The static folding helpers turn kinds into the numbering that isForAstActionCall and
 * requiresAdditionalAsta test.
 */
package com.sap.rnd.rndrt.resolver.base;

import com.sap.rnd.rndrt.Token;
import com.sap.rnd.rndrt.internal.ByteCode;

import java.io.PrintStream;
import java.util.List;

/**
 * Event recorded during parsing, later folded into a linear kind.
 */
public class AstParseEvent
{
	public enum Kind
	{
		Open(1),
		Close(2),
		ConditionalOpen(3),
		ConditionalClose(4),
		ConditionalNegatedOpen(5),
		DefinitiveOpen(7),
		VirtualOpen(9),
		NonLocalClose(10),
		LocalOpen(11),
		MultipleConditionalOpen(13),
		OpenWithPrecedingClose(14),
		MultiConOpenWithPreClose(15),
		SetPropertyNext(16),
		SetPropertyCurr(32),
		CategoryClose(34);

		Kind(int value)
		{
			this.value = (short)value;
		}

		private final short value;

		public int getValue()
		{
			return value;
		}

		public boolean isOpen()
		{
			// Odd values open: Open, each conditional, definitive, virtual and local open, and
			// MultiConOpenWithPreClose (15); OpenWithPrecedingClose is the one even open kind, at
			// 14.
			return (value & 1) != 0 || value == OpenWithPrecedingClose.value;
		}

		public boolean isUnconditionalClose()
		{
			// Mask 0xf5 leaves only bits 1 and 3 free, so among the kinds only Close (2) and
			// NonLocalClose (10) pass; ConditionalClose (4) keeps bit 2 and CategoryClose (34)
			// keeps bit 5.
			return (value & 0xf5) == 0;
		}

		public boolean isOpenClose()
		{
			// False only for SetPropertyNext (16) and SetPropertyCurr (32), whose low four bits
			// are zero; CategoryClose (34) has low bits 2 and counts as open/close.
			return (value & 0xf) != 0;
		}
	};

	public boolean during_error;
	public short aidx;
	public short ridx;
	public int pos;
	public Kind kind;
	public short freq;
	// for SetPropertyNext, SetPropertyCurr
	public short props;

	// Folded kinds 8..13 are not passed to AST action calls
	static boolean isForAstActionCall(short fk)
	{
		// E.g. FoldedSetProperty 8 fails both tests, while FoldedNonLocalClose 15 passes the
		// second.
		if (fk <= FoldedLastKind || fk >= FoldedLocalOpen)
		{
			return true;
		}
		else return false;
	}

	public AstParseEvent(Kind ek, short fr, boolean er, short ai, short ri, int p)
	{
		kind = ek;
		freq = fr;
		during_error = er;
		aidx = ai;
		ridx = ri;
		pos = p;
	}

	/**
	 * Property events leave aidx and freq at 0 and set pos to 0, so they carry no input position.
	 */
	public AstParseEvent(boolean curr, Ast.AstProp pr, boolean er)
	{
		kind = (curr ? Kind.SetPropertyCurr : Kind.SetPropertyNext);
		props = pr.getValue();
		during_error = er;
		ridx = 0;
		pos = 0;
	}

	public AstParseEvent(boolean curr, short pr, boolean er)
	{
		kind = (curr ? Kind.SetPropertyCurr : Kind.SetPropertyNext);
		props = pr;
		during_error = er;
		ridx = 0;
		pos = 0;
	}

	public void dump(PrintStream trace, ByteCode byte_code, List<Token> input)
	{
		// Property events print only their props mask; every other kind looks up the token at pos,
		// so pos must be a valid index of input.
		switch (kind)
		{
		case SetPropertyNext:
		case SetPropertyCurr:
			trace.println("k:" + kind + ", props:x" + Integer.toHexString(props));
			break;
		default:
			trace.println("k:" + kind + ", freq:" + freq + ", dirty:" + (during_error ? "DirtyErroneous" : "DirtyNo")
				+ ", aidx:" + Ast.getName(aidx, byte_code) + ", ridx:" + Ast.getName(ridx, byte_code) + ", pos:" + pos + ":" + input.get(pos).m_lexem);
		}
	}

	public static boolean requiresAdditionalAsta(byte kind)
	{
		// True only for folded kinds 2 and 3, the conditional open and close.
		if (kind != FoldedConditionalOpen && kind != FoldedConditionalClose)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Folded kinds 0..7 are node kinds; 8 and up are control kinds, with 11 and 12 unused.
	 */
	public static final byte FoldedOpen = 0;
	public static final byte FoldedClose = 1;
	public static final byte FoldedConditionalOpen = 2;
	public static final byte FoldedConditionalClose = 3;
	public static final byte FoldedConditionalNegatedOpen = 4;
	public static final byte FoldedDefinitiveOpen = 5;
	public static final byte FoldedVirtualOpen = 6;
	public static final byte FoldedCategoryClose = 7;
	public static final byte FoldedLastKind = FoldedCategoryClose;

	public static final byte FoldedSetProperty = 8;
	public static final byte FoldedSuspend = 9;
	public static final byte FoldedResume = 10;
	public static final byte FoldedParameter = 13;
	public static final byte FoldedLocalOpen = 14;
	public static final byte FoldedNonLocalClose = 15;
	public static final byte FoldedLast_ = FoldedNonLocalClose;

	public static byte linearizeKind(Kind kind)
	{
		// Several kinds share a folded value: both property kinds become 8 and
		// MultipleConditionalOpen becomes 2, while OpenWithPrecedingClose and
		// MultiConOpenWithPreClose fall to the default and fold to 0 like Open.
		switch (kind)
		{
		case Open:
			return FoldedOpen;
		case Close:
			return FoldedClose;
		case ConditionalOpen:
		case MultipleConditionalOpen:
			return FoldedConditionalOpen;
		case ConditionalClose:
			return FoldedConditionalClose;
		case ConditionalNegatedOpen:
			return FoldedConditionalNegatedOpen;
		case DefinitiveOpen:
			return FoldedDefinitiveOpen;
		case VirtualOpen:
			return FoldedVirtualOpen;
		case NonLocalClose:
			return FoldedNonLocalClose;
		case LocalOpen:
			return FoldedLocalOpen;
		case SetPropertyNext:
		case SetPropertyCurr:
			return FoldedSetProperty;
		case CategoryClose:
			return FoldedCategoryClose;
		default:
			return FoldedOpen;
		}
	}

	public static Kind unlinearizeKind(byte fd)
	{
		// Not an exact inverse of linearizeKind: folded 2 always returns ConditionalOpen, and
		// folded 8, 9, 10 and 13 have no case and come back as Open.
		switch (fd)
		{
		case FoldedOpen:
			return Kind.Open;
		case FoldedClose:
			return Kind.Close;
		case FoldedConditionalOpen:
			return Kind.ConditionalOpen;
		case FoldedConditionalClose:
			return Kind.ConditionalClose;
		case FoldedConditionalNegatedOpen:
			return Kind.ConditionalNegatedOpen;
		case FoldedDefinitiveOpen:
			return Kind.DefinitiveOpen;
		case FoldedVirtualOpen:
			return Kind.VirtualOpen;
		case FoldedNonLocalClose:
			return Kind.NonLocalClose;
		case FoldedLocalOpen:
			return Kind.LocalOpen;
		case FoldedCategoryClose:
			return Kind.CategoryClose;
		default:
			return Kind.Open;
		}
	}

	@Override
	public String toString()
	{
		return kind.toString() + " #" + aidx + " @" + pos;
	}
}
