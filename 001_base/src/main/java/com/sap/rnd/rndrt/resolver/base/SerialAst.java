package com.sap.rnd.rndrt.resolver.base;

import com.sap.rnd.rndrt.IByteCode;
import com.sap.rnd.rndrt.ISimpleAstFactory;
import com.sap.rnd.rndrt.Token;
import com.sap.rnd.rndrt.internal.ByteCode;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Base container of Abstract Syntax Tree Nodes.
 * If parsing is perfomed in compact mode (parse tree is not built), then AST Nodes
 * are produced at parse without exposing an IParseTree. This is an extract of AstNode, in 
 * a so-called 'plain old Java Object'.
 * 
 * @deprecated
 *
 */

@Deprecated
public class SerialAst {
	/**
	 * Data snapshot of a Abstract SYntax Node
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static class AstNode
	{
		public short level;
		public short aidx;
		public int   fstPos;
		public int   lstPos;
		public int   next;
		public int   parent;
		public short props;
		AstNode(short lv, short ai, int fp, short pr) {
			level = lv; aidx = ai; fstPos = fp; lstPos = 0; next = 0; parent =0; props = pr; 
		}
		public boolean has_prop(short prp) {
			return ((props & prp) != 0) ? true : false;
		}
		void set_prop(short prp_clr, short prp_set) {
			// Clear runs before set, so a bit named in both masks ends up set.
			props &= (short) ~ prp_clr;
			props |= prp_set;
		}
		public void dump(PrintStream trace, ByteCode byte_code, List<Token> input) {
			// Reads the tokens at fstPos and lstPos, so the input must have been taken over by
			// buildNodes first; lstPos starts at 0 until set.
			trace.println("level:"+level+" aidx:"+Ast.getName(aidx, byte_code)+", fstPos:"+fstPos+":"+input.get(fstPos).m_lexem+", lstPos:"+lstPos+":"+input.get(lstPos).m_lexem+", props:x"+Integer.toHexString(props));
		}
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Ix:").append(aidx);
			sb.append(" lev:").append(level);
			sb.append(" prnt:").append(parent);
			sb.append(" from:").append(fstPos);
			sb.append(" to:").append(lstPos);
			return sb.toString();
		}
	}

	private ByteCode m_byte_code = null;
	private List<Token> m_input = null;
	private ArrayList<AstNode> m_nodes = null;
	
	public SerialAst() {
		m_nodes = new ArrayList<AstNode>();
	}
	/**
	 * Returns the live list, so changes made by callers show up in this container.
	 */
	public List<AstNode> getNodes() {
		return m_nodes;
	}
	public AstNode nodeByIdx(int idx) {
		if (idx < this.m_nodes.size() && idx >= 0)
			return this.m_nodes.get(idx);
		return null;
	}
	public void setByteCode(IByteCode bytecode) {
		this.m_byte_code = (ByteCode)bytecode;
	}
	public ByteCode getByteCode() {
		return this.m_byte_code;
	}
	/**
	 * Builds the plain old Java Object to host the AstNodes at end of Parse() when 
	 * an IParseTree could not be built.
	 * @param parser the parser stopping suddendly, may be in a state of overflow.
	 * @deprecated
	 * @return true if the nodes were extracted from the parser.
	 */
	@Deprecated
	public boolean buildNodes(Parser parser) {
		// On any failed precondition the existing node list is left as it was.
		if ( this.m_byte_code == null || parser == null || parser.m_scanner == null
				|| parser.getAstNodes() == null || parser.getAstNodes().isEmpty() )
			return false;
		this.m_input = parser.m_scanner.getInput();
		// Replaces the list rather than appending, so a second build drops the earlier nodes.
		this.m_nodes = new ArrayList<AstNode>();

		for (com.sap.rnd.rndrt.resolver.base.AstNode n : parser.getAstNodes()) {
			// Fields are copied into new snapshot objects, so later changes to the parser's nodes
			// do not reach them.
			AstNode snode = new AstNode(n.level, n.aidx, n.fstPos, n.props);
			snode.lstPos = n.lstPos; snode.next = n.next; snode.parent = n.parent;
			this.m_nodes.add(snode);
		}
		return !this.m_nodes.isEmpty();
	}
	/**
	 * At some time, the raw ASTA events need to be dumped.
	 * only used by internal Parser implementation.
	 * @param trace when not null, a trace to dump to.
	 * @deprecated
	 */
	@Deprecated
	public void dumpAstParseEvents(PrintStream trace) {
		// by subclass
	}
	/**
	 * At some time, the AstNodes need to be dumped.
	 * only used by internal Parser implementation.
	 * @param trace when not null, a trace to dump to.
	 * @deprecated
	 */
	@Deprecated
	public void dumpAstNodes(PrintStream trace) {
		if (trace != null) {
			trace.println("count: "+ this.m_nodes.size() );
			for(AstNode n : this.m_nodes) {
				n.dump(trace, this.m_byte_code, this.m_input);
			}
		}
	}
	/**
	 * Given an interface instance capable to create a node class, an input, and a byte_code, 
	 * a tree graph is built.
	 * @param factory an instance created by user implementing A tree node in unknown implementation
	 * @param keepNodes set true to not trash the serial nodes while building the tree graph
	 * @return zero for ok, (1) for signaling empty AST Nodes
	 * @deprecated
	 */
	@Deprecated
	public int convertNodesArrayintoTree( ISimpleAstFactory factory, boolean keepNodes ) {
		// Checked before the byte code, so an empty list never throws, even without byte code.
		if ( this.m_nodes.size() == 0 )		// this is a valid case where your grammar produced an empty AST
			return 1;
		
		if (this.m_byte_code == null)
			throw new NullPointerException("Missing ByteCode");

		factory.setByteCode(this.m_byte_code);

		int countNodes = this.m_nodes.size();
		for (int i=0; i < countNodes; i ++) {
			// The factory receives each node with its list position, in list order.
			factory.createNode(i, this.m_nodes.get(i));
			if (!keepNodes) {
				// Each slot is nulled once handed over; after the final clear, getNodes is empty
				// and a second call returns 1.
				this.m_nodes.set(i, null);
			}
		}
		if (!keepNodes) {
			this.m_nodes.clear();
		}
		return 0;
	}
	
}
