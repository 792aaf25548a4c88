/*
 * Stores one AST node: its nesting level, byte-code index, first and last input positions, next
 * and parent links where 0 means none, and a bit set of properties.
 */
package com.sap.rnd.rndrt.resolver.base;

import com.sap.rnd.rndrt.Token;
import com.sap.rnd.rndrt.internal.ByteCode;

import java.io.PrintStream;
import java.util.List;

/**
 * Internal AST entry. Uses 0 for "none" in the position and link fields.
 */
public class AstNode
{
	public short level;
	public short aidx;  // Byte-Code index
	public int fstPos;
	public int lstPos;
	public int next;	// 0=none.
	public int parent;	// 0=none.
	public short props;

	AstNode(short lv, short ai, int fp, short pr)
	{
		level = lv;
		aidx = ai;
		fstPos = fp;
		// The last position and both links start at 0 (none) until set later; dump still reads the
		// token at index 0 when lstPos is unfilled.
		lstPos = 0;
		next = 0;
		parent = 0;
		props = pr;
	}

	public boolean has_prop(short prp)
	{
		// True if any bit of prp is set, not only when all of them are.
		if ((props & prp) != 0)
			return true;
		return false;
	}

	void set_prop(short prp_clr, short prp_set)
	{
		// Clearing runs before setting, so a bit in both masks ends up set; e.g. props 0x5 with
		// clear 0x4 and set 0x2 gives 0x3.
		props &= ~prp_clr;
		props |= prp_set;
	}

	public void dump(PrintStream trace, ByteCode byte_code, List<Token> input)
	{
		// Both fstPos and lstPos must be valid indexes of input, because the token at each is
		// looked up for its lexeme.
		trace.println("level:" + level + " aidx:" + Ast.getName(aidx, byte_code) + ", fstPos:" + fstPos + ":" + input.get(fstPos).m_lexem + ", lstPos:" + lstPos + ":" + input.get(lstPos).m_lexem + ", props:x" + Integer.toHexString(props));
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Ix:").append(aidx);
		sb.append(" lev:").append(level);
		sb.append(" prnt:").append(parent);
		sb.append(" from:").append(fstPos);
		sb.append(" to:").append(lstPos);
		return sb.toString();
	}
}
