package com.sap.rnd.rndrt.resolver.base;

import com.sap.rnd.rndrt.IParserTrace;
import com.sap.rnd.rndrt.IRuleInfo;
import com.sap.rnd.rndrt.IStackframe;
import com.sap.rnd.rndrt.internal.ByteCode;
import com.sap.rnd.rndrt.internal.Instruction;

import java.util.ArrayList;

/**
 * One parser stack frame: rule info, per-terminal token slots, flags, local data and the saved
 * link to the calling frame.
 */
public class Stackframe implements IStackframe {

	public ByteCode.RuleInfo m_rule_info;
	public int[] m_tok_base;
	public boolean[] m_flag_base;
	public Object m_local_base; // generic local data (frame size and automatic initialization by generated code)
	public FramePtr m_save_BP;
	public int m_save_PC_index;
	public boolean m_enteredForCompletion;

	private ArrayList<Instruction.AST_ACTIONInstruction> m_Astas = null;
	private int m_idx_suspicious = -1;
	private Object m_userContext = null;

	/**
	 * Shared by all frames and only reset explicitly, so frame numbers keep rising across parses.
	 */
	static int s_total_frames = 0;        // just for drawing
	private static int getFrameNr() { return ++s_total_frames; }
	public static void resetFrameCounterForUnitTesting() { Stackframe.s_total_frames = 0; }
	public int m_frame_idx;       // frame-nr (just for drawing & ease of identification, it's the "outline id" of the frame stack)

	private int m_first_token_index = -1;
	private int m_last_token_index = -1;
	private short m_frame_factory_id = -1; // the orignial instance to perform an action

	void setLastTokenIndex(int index) {
		m_last_token_index = index;
	}

	public void setFirstTokenIndex(int index) {
		m_first_token_index = index;
	}

	@Override
	public Object getUserContext() {
		return m_userContext;
	}

	@Override
	public void setUserContext(Object val) {
		m_userContext = val;
	}

	public static NullFrame nullFrame = new NullFrame();  // NULL FRAME
	/**
	 * On production a suspicious index may have been stored.
	 * @return
	 */
	public int get_idx_suspicious() {
		return m_idx_suspicious;
	}
	public String toUniqueString() {
		return this.toString() + "#" + this.m_frame_idx;
	}
	/**
	 * Copy constructor: takes over the attributes of other (if any) and the given local base,
	 * with a new frame number.
	 * @param other
	 * @param local_base
	 */
	public Stackframe(Stackframe other, Object local_base)
	{
		m_frame_idx = getFrameNr();
		if (other != null) {
			m_rule_info=other.m_rule_info; m_idx_suspicious = other.m_idx_suspicious;
		}
		// Local data comes from the argument, not from other.
		m_local_base=local_base;

		if (other != null) {
			// Arrays are sized from other's rule info, so a non-null other needs a non-null
			// m_rule_info; with a null other both arrays and the saved link stay null.
			m_tok_base = new int[other.m_rule_info.m_terminal_count];
			m_flag_base = new boolean [other.m_rule_info.m_flag_count];
			m_save_BP=other.m_save_BP; m_save_PC_index=other.m_save_PC_index;
			m_enteredForCompletion=other.m_enteredForCompletion;

			m_first_token_index = other.m_first_token_index;
			m_frame_factory_id = other.m_frame_factory_id;
			m_userContext = other.m_userContext;
		}

		int count=0;

		if (other != null && other.m_tok_base != null)
		{
			// Grows the copy when other's token array is longer than its rule's terminal count, so
			// every element fits.
			if( m_tok_base.length < other.m_tok_base.length )
			{
				m_tok_base = new int[other.m_tok_base.length];
			}
			for( int el : other.m_tok_base )
			{
				m_tok_base[count++]=el;
			}
		}

		count=0;

		if (other != null && other.m_flag_base != null)
		{
			for( boolean el : other.m_flag_base )
			{
				m_flag_base[count++]=el;
			}
		}

	}
	/**
	 * Copies all attributes of other into this frame.
	 * @param other
	 */
	public void cloneAttributes(Stackframe other) {
		if (other != null) {
			m_rule_info=other.m_rule_info;
			// Unlike the copy constructor, this shares other's local data; the frame number and
			// stored ASTA list are left unchanged.
			m_local_base=other.m_local_base;

			m_tok_base = new int[other.m_rule_info.m_terminal_count];
			m_flag_base = new boolean [other.m_rule_info.m_flag_count];
			m_save_BP=other.m_save_BP; m_save_PC_index=other.m_save_PC_index;
			m_enteredForCompletion=other.m_enteredForCompletion;

			m_first_token_index = other.m_first_token_index;
			m_frame_factory_id = other.m_frame_factory_id;
			m_userContext = other.m_userContext;
			m_idx_suspicious = other.m_idx_suspicious;

			int count=0;
			if (other.m_tok_base != null) {
				if( m_tok_base.length < other.m_tok_base.length ) {
					m_tok_base = new int[other.m_tok_base.length];
				}
				for( int el : other.m_tok_base ) {
					m_tok_base[count++]=el;
				}
			}
			count=0;
			if (other.m_flag_base != null) {
				for( boolean el : other.m_flag_base ) {
					m_flag_base[count++]=el;
				}			
			}
		}
	}
	protected String getShortClassName() { return "NF"; }
	public boolean isUserFrame()         { return false; }

	/**
	 * The frame name is a combination of the frame-nr (which is a unique id) suffixed with
	 * the rule-nr (which is not a unique id) prefixed with a frame-class name.<br>
	 * @return the unique frame name combining rule-name and unique frame counter
	 */
	@Override
	public String toString() {
		if (m_rule_info == null) {
			return "null";
		}
		return m_rule_info.toString() + "(" + getShortClassName() + "#" + m_frame_idx + ")";
	}

	public Stackframe(Stackframe BP, IRuleInfo rule_info, Object local_base)
	{
		m_frame_idx = getFrameNr();             // keep first in ctor!

		m_rule_info=(ByteCode.RuleInfo)rule_info;

		m_local_base=local_base;
		// Arrays exist only for positive counts; with zero counts they stay null and the loops
		// below do nothing.
		if (m_rule_info.m_terminal_count > 0) m_tok_base = new int[m_rule_info.m_terminal_count];
		if (m_rule_info.m_flag_count > 0) m_flag_base = new boolean[m_rule_info.m_flag_count];
		// A rule without its own suspicious index (-1) inherits the caller's.
		m_idx_suspicious = m_rule_info.getSuspiciousIndex();
		if (m_idx_suspicious == -1 && BP != null) {
			m_idx_suspicious = BP.m_idx_suspicious;
		}
		// The saved link is always a FramePtr, even for a null caller, so parent walks stop on a
		// null target frame, not on a null link.
		m_save_BP=new FramePtr(BP); m_save_PC_index=0;
		m_enteredForCompletion=false;

		assert(BP != this);

		// initialize
		for(int i=0;i<m_rule_info.m_terminal_count;i++) m_tok_base[i]=-1;
		for(int i=0;i<m_rule_info.m_flag_count;i++) m_flag_base[i]= false;
	}

	@Override
	public boolean getEnteredForCompletion() { return m_enteredForCompletion; }

	public void setEnteredForCompletion(boolean val) { m_enteredForCompletion=val; }

	public void setLocals( Object locals ) { m_local_base = locals; }

	/**
	 * The base frame runs no action; it only traces that the action was ignored.
	 */
	protected void performAction(int action_num, Parser parser) {
		if (parser.m_trace.isActive(IParserTrace.TraceLevel.Message))
			parser.m_trace.println("Ignore action on generic frame " + this.toString());
		if (parser.m_trace.isActive(IParserTrace.TraceLevel.Information))
			parser.m_trace.println("You shall not enable actions if you do not use the generated resolver.");
	}
	public void setFactoryId(short id) {
		this.m_frame_factory_id = id;
	}
	public short getFactoryId() {
		return this.m_frame_factory_id;
	}

	/**
	 * Gets the parent of the current frame if any. 
	 * @return null when none
	 */
	@Override
	public IStackframe getParent() {
		if (this.m_save_BP != null) {
			return this.m_save_BP.getStackframe();
		}
		return null;
	}
	@Override
	public int getFirstTokenIndex() {
		return m_first_token_index;
	}

	@Override
	public int getLastMatchedTokenIndex() {
		return m_last_token_index;
	}
	@Override
	public IRuleInfo getRuleInfo() {
		return m_rule_info;
	}
	/**
	 * @return a string of the attached stackframes from self up to root (current parent list) 
	 */
	public String getPathStackAsString() {
		Stackframe sf = this;
		StringBuilder result = new StringBuilder();
		result.append("STACK: ");
		while (sf != null) {
			result.append(sf.toString());
			// The walk relies on every frame in the chain having a non-null saved link, which the
			// rule constructor guarantees.
			sf = (Stackframe) sf.m_save_BP.getStackframe();
			if (sf != null) {
				result.append("-");
			}
		}
		return result.toString();
	}
	public int getParentDepth() {
		int i = 0;
		Stackframe sf = this;
		// Counts every link followed, including a last link whose target frame is null.
		while (sf != null && sf.m_save_BP != null) {
			i++;
			sf = (Stackframe) sf.m_save_BP.getStackframe();
		}
		return i;
	}
	public void storeAsta(Instruction.AST_ACTIONInstruction asta_instr) {
		if (this.m_Astas == null)
			this.m_Astas = new ArrayList<Instruction.AST_ACTIONInstruction>();
		this.m_Astas.add(asta_instr);
	}
	public Instruction.AST_ACTIONInstruction getAsta(int index) {
		if (this.m_Astas == null)
			return null;
		// With no list it returns null; with a list, an out-of-range index throws.
		return this.m_Astas.get(index);
	}
	public void clearAsta(int index) {
		if (this.m_Astas != null) {
			// Nulls the slot instead of removing it, so the count and the other indexes stay the
			// same.
			this.m_Astas.set(index, null);
		}
	}
	public int getAstaCount() {
		return this.m_Astas == null ? 0 : this.m_Astas.size();
	}
	public void cloneAstas(Stackframe other) {
		// Shares the same list, so stores and releases on either frame affect both.
		this.m_Astas = other.m_Astas;
	}
	public void releaseAstas() {
		if (m_Astas != null) {
			// Clearing before dropping the reference also empties the list for any frame that
			// shares it.
			this.m_Astas.clear();
			this.m_Astas = null;
		}
	}
}
