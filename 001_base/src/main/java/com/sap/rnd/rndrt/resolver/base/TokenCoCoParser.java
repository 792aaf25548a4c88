package com.sap.rnd.rndrt.resolver.base;

import com.sap.rnd.rndrt.Constants;
import com.sap.rnd.rndrt.IByteCode;
import com.sap.rnd.rndrt.IHaltedCallback;
import com.sap.rnd.rndrt.IParserScanner;
import com.sap.rnd.rndrt.IParserTrace;
import com.sap.rnd.rndrt.IRNDContext;
import com.sap.rnd.rndrt.IRNDRunFlags;
import com.sap.rnd.rndrt.Scanner;
import com.sap.rnd.rndrt.Token;
import com.sap.rnd.rndrt.internal.Instruction;

import java.util.List;

/**
 * A parser for CoCo.
 */
abstract public class TokenCoCoParser extends ErrorCollectingParser {


	/**
	 * completion modes for CoCo
	 */
	public static enum CompletionModes{
		COMPL_MODE_NONE(0),
		COMPL_MODE_ALL(1),
		COMPL_MODE_CLAUSES(2),
		COMPL_MODE_UNIQUE(3),
		COMPL_MODE_GEN(4);
		private final int value;
		private CompletionModes(int value){
			this.value = value;
		}
		public static CompletionModes parse(int i){
			switch(i){
			case 0: return COMPL_MODE_NONE;
			case 1: return COMPL_MODE_ALL;
			case 2: return COMPL_MODE_CLAUSES;
			case 3: return COMPL_MODE_UNIQUE;
			case 4: return COMPL_MODE_GEN;
			default: throw new IllegalStateException("unkown completion mode");
			}
		}
		public int getValue(){
			return this.value;
		}
	}

	private boolean isCaseInsensitiveCompletion = true;

	protected void setIsCaseInsensitiveCompletion(boolean newValue){
		this.isCaseInsensitiveCompletion = newValue;
	}
	protected boolean getIsCaseInsensitiveCompletion(){
		return this.isCaseInsensitiveCompletion;
	}




	public static class TokenCoCoRNDRunFlags implements IRNDRunFlags{
		private final int m_completion_mode;
		public TokenCoCoRNDRunFlags(int compl_mode){
			m_completion_mode = compl_mode;
		}
		@Override
		public boolean isCoCoMode(){

			// Only ALL, CLAUSES and UNIQUE count as completion runs. NONE and GEN run as ordinary
			// parses.
			if(	m_completion_mode == CompletionModes.COMPL_MODE_ALL.getValue() ||
					m_completion_mode == CompletionModes.COMPL_MODE_CLAUSES.getValue() ||
					m_completion_mode == CompletionModes.COMPL_MODE_UNIQUE.getValue())
				return true;
			else
				return false;
		}
		@Override
		public boolean skipActions(){

			// Actions are skipped for NONE and UNIQUE. ALL, CLAUSES and GEN execute them.
			return (m_completion_mode == CompletionModes.COMPL_MODE_NONE.getValue() 
					|| m_completion_mode == CompletionModes.COMPL_MODE_UNIQUE.getValue() ); 

		}
	}


	/* parameters to be set afterwards */
	int COMPL_MAX_KEYWORDS = 4;

	public void setComplMaxKeywords(int val){
		// The constructor copies the keyword limit only once, so the live limit m_max_completions
		// must be updated here too.
		this.COMPL_MAX_KEYWORDS = val;
		this.m_max_completions = COMPL_MAX_KEYWORDS;
	}


	static int COMPL_MAX_CLAUSES = 1;

	/** A Raw Scanner - may be the same as the lazy-scanner */
	protected Scanner m_raw_scanner = null;


	protected int m_max_completions;    ///< limit of tokens to store for completion

	int m_max_clauses;    ///< limit of syntactical levels to complete

	protected int m_completion_mode;    ///< completion mode

	/** Constructor */

	public TokenCoCoParser(IByteCode byte_code, IParserScanner scanner){
		super(byte_code, scanner);
		this.m_max_completions = this.COMPL_MAX_KEYWORDS;
		// The static clause limit is copied at construction, so later changes to COMPL_MAX_CLAUSES
		// do not affect an existing parser.
		this.m_max_clauses = this.COMPL_MAX_CLAUSES;
		// m_raw_scanner stays null for other scanner types, and users of it check for null.
		if(scanner instanceof Scanner){
			this.m_raw_scanner = (Scanner) scanner;
		}
	}

	/**
	 *  on match instruction : collect completion suggestions. abort attempt with path failure when max completion size reached
	 */
	@Override
	protected boolean onMatchCollectCompletionSuggestionsOrAbort( Token current_token, short matched_terminal, IRNDPath current, IRNDContext context){
		m_current.m_cc_commit = true;
		// initialize string to compare
		String lexem_input = current_token.m_lexem;
		// if lazy scanning is running find out the relevant prefix of the lexem that ends at cursor position to match patterns like '$'-PROG
		if(m_lazy_scanner != null){
			int lexemPrefixLength =  m_lazy_scanner.getCompletionOffsetInLexeme();
			// Keep only the part of the lexeme before the cursor. For lexeme "$PROG" with offset
			// 1, "$" is matched as a prefix. An offset at or past the end keeps the whole lexeme.
			if(lexemPrefixLength < lexem_input.length()){
				lexem_input =	lexem_input.substring(0, lexemPrefixLength);
			}
		}
		// only suggest completion, if no terminal has been consumed before or token is a prefix
		TokenCoCoCompletion compl = (TokenCoCoCompletion) m_current.getCompletion();
		// Once the path holds m_max_completions suggested terminals, returning false stops the
		// match from being ignored, so no further suggestion is added.
		if(compl != null && (compl.m_tokens_completed >= this.m_max_completions)) return false;
		// After the first suggested terminal, later terminals are appended without a prefix check,
		// so a suggestion grows into a token sequence.
		if(( compl != null && compl.m_tokens_completed > 0) || // do not suggest completion after a terminal was matched
				getByteCodeTokenInfo().isPrefixOfToken(lexem_input, matched_terminal, isCaseInsensitiveCompletion)			 
				) {
			// add terminal to completion suggestions

			addCompletion(matched_terminal);

			// indicate (by return value) to ignore the match instruction
			return true;
		}

		return false;

	} 


	/*
	 *  add this completion token to the end of the list of next tokens and increase by one the number of tokens completed
	 */

	protected boolean addCompletion(short terminal) {

		TokenCoCoCompletion compl = TokenCoCoCompletion.assureCreated(m_current);
		// Only terminals added here are counted. Identifier hints from collect() leave the count
		// unchanged.
		compl.m_tokens_completed++;

		if (m_trace.isActive(IParserTrace.TraceLevel.Information))
			m_trace.println("code completion: matched token " + (getByteCodeTokenInfo()).getTokenNameUS(terminal));

		compl.assureNextTokensPresent();
		compl.m_next_tokens.add(terminal);

		return true;
	}

	@Override
	void onCommitMatch(Instruction.MATCHInstruction match_instr) {
		Token tok = this.getCurrentToken();
		// The role is set before the hook runs, so overrides see it on the token.
		tok.m_role = this.m_current.m_active_role;
		this.onCommitMatch(this.getContext());
	}

	@Override
	protected void onCommitMatch(IRNDContext context){}

	/** 
	 * Consider stopping at BRANCH instructions to avoid loops in entries set by LA when collecting completion paths.
	 */
	@Override
	protected boolean forcePathFailureInBranch(IRNDPath current){

		// Away from the cursor, branches are never forced to fail here.
		if(atCursorForCodeCompletion() ){
			TokenCoCoCompletion compl = (TokenCoCoCompletion) current.getCompletion();
			if(compl != null){
				if(m_completion_mode == CompletionModes.COMPL_MODE_CLAUSES.getValue()){
					// COMPL_MODE_CLAUSES : return a "clauses level" number of completions,
					// this corresponts to stopping the deep traversal on parse-trees
					// when we are the second time at the same context (nonterminal)
	
					if(compl.m_tokens_completed > 0){
						// This counts branches reached after at least one suggested token. With
						// the default limit of 1, the path halts at the first such branch.
						compl.m_clauses_completed++;   //< a clause is any token following the LHS nonterminal of the outer rule.
					}
					if (compl.m_clauses_completed >= this.m_max_clauses) {

						// halt if we reach the defined level
						if (m_trace.isActive(IParserTrace.TraceLevel.Debug))
							m_trace.print("vm_BRANCH: * clause completion halted at BRAN, ").print(compl.m_clauses_completed).println(" ; set status to PATH_FAILED");

						return true;
					}
				} else if (m_completion_mode == CompletionModes.COMPL_MODE_UNIQUE.getValue() && compl.m_tokens_completed > 0) {
	
					if (m_trace.isActive(IParserTrace.TraceLevel.Debug))
						m_trace.println("vm_BRANCH: * unique completion halted at BRAN ; set status to PATH_FAILED");
	
					return true;
				}
				else if( m_completion_mode == CompletionModes.COMPL_MODE_ALL.getValue() && (compl.m_tokens_completed >= m_max_completions)) {

					if (m_trace.isActive(IParserTrace.TraceLevel.Information))
						m_trace.print("vm_BRANCH: stopped after ").print(compl.m_tokens_completed).println(" completions");				
					return true;
				}
			}

			// Loop detection keys on the lookahead index, parsing phase and PC. A second visit to
			// the same triple fails the path.
			if(m_current.m_coco_branches == null){
				/* store the pc-index,la-index and parser phase - this index is used to trace loops  */
				m_current.m_coco_branches = new Path.CocoBranches(m_current.m_la_index, getParsingPhase(),m_current.m_PC_index );
			}
			// stop, if we are at a branching position which has been already seen
			else if(!m_current.m_coco_branches.addIfUnique(m_current.m_la_index, getParsingPhase(), m_current.m_PC_index)){
				// if already present
				m_trace.print("vm_BRANCH: stopped").print(" PC=")
				.print(this.m_byte_code.getLref(m_current.m_PC_index))
				.print(" already seen");
				return true;

			}


			// The commit flag is set only when the branch is allowed to continue.
			m_current.m_cc_commit = true;



		}
		return false;
	}

	protected boolean completionStartsWithKW(TokenCoCoCompletion compl) {

		List<Short> nts = compl.getNextTokens();
		// Only the first suggested token decides whether the completion starts with a keyword.
		if(nts != null && nts.size() > 0 && isKw(nts.get(0))){
			return true;
		}
		return false;
	}

	// called when parse is finished without success

	@Override
	protected void recordCompletionPathOnFailure(IRNDPath current){

		// record the current history, it stores the tasks to reproduce the parse up to the turning point or maximum closure.
		if(		this.atCursorForCodeCompletion() &&		
				!getFlagCheckError()			
				){  

			TokenCoCoCompletion compl = (TokenCoCoCompletion)current.getCompletion();

			// When the scanner rules out keywords at the cursor, such paths return before
			// setHitCompletionPos, so they neither record nor mark a hit.
			if(m_raw_scanner != null && m_raw_scanner.getCompletionCannotbeKW())
				if(compl != null && compl.m_next_tokens.size() > 0 && completionStartsWithKW(compl)) return; 



			// store the path, for which further analysis of the max closure is done afterwards
			setHitCompletionPos(true);
			// The hit flag is set even for an empty suggestion, but only non-empty suggestions are
			// recorded.
			if(compl != null && compl.m_next_tokens.size() > 0){
				recordCompletionPath(current);
			}
		}

	}

	public String printCompletions(){
		String result = "";
		// collect list of tokens to suggest for completion
		List<IRNDPath> completionPaths = getCompletionPaths();
		for(IRNDPath completion : completionPaths){
			String np = "___ ";
			Short tokens[] = new Short[]{};
			if(completion.getCompletion() != null)
			{
				tokens = ((TokenCoCoCompletion) completion.getCompletion()).m_next_tokens.toArray(new Short[]{});
			}
			for(Short t : tokens){
				np += getByteCodeTokenInfo().getTokenNameUS(t) + " ";
			}
			// Each line is prepended, so paths print in reverse order. A path without tokens
			// prints "___" alone.
			result = np.trim() + "\n" + result;
		}
		return result;
	}


	/**
	 * 
	 * Hook to react on coco action during coco run
	 * @param kind
	 */
	@Override
	protected void cocoActions(int kind){

		if(kind  == Constants.Syscodes.SYS_CCQUERY.getValue()){


			// The query acts only in the try phase and outside recovery. The path always fails at
			// the cursor, so parsing does not continue past the query.
			if (atCursorForCodeCompletion()  && !m_recovering && this.getParsingPhase() == ParsingPhase.TRY_PHASE) {
				if( m_current.getCompletion() == null 
						|| ((TokenCoCoCompletion)m_current.getCompletion()).m_tokens_completed == 0){
					this.replay(false);
					collect(this.getCurrentToken().m_lexem);             // < collect hint for the current token
				}	
				setPathFailed();
			}


		} else if(kind == Constants.Syscodes.SYS_CCIGNORE.getValue()){

			if (atCursorForCodeCompletion()) {
				setPathFailed();
			}

		} else if (kind == Constants.Syscodes.SYS_CCBLOCKEND.getValue()) {
			final TokenCoCoCompletion compl = (TokenCoCoCompletion)m_current.getCompletion();

			if( m_completion_mode == CompletionModes.COMPL_MODE_UNIQUE.getValue() 
					&& (m_current.getCompletion() != null && ( compl.m_tokens_completed > 0))){
				// in unique mode do not continue the completion after the last generated tokens
				// and not in situations like CC_SKIP:) , causing false end message
				final Short tok_id =compl.m_next_tokens.get(compl.m_next_tokens.size()-1);
				// In UNIQUE mode, a suggestion ending in the block end tag is discarded together
				// with its path.
				if (getByteCodeTokenInfo().getTokenNameUS(tok_id).equals( m_block_end_tag) ){
					m_current.setCompletion(null);
					setPathFailed();
				}
			}

		}
	}



	protected void collect(String name){

		TokenCoCoCompletion compl = (TokenCoCoCompletion)m_current.getCompletion();
		if ( compl == null || compl.m_tokens_completed == 0) {  // < only suggest identifier if there were no terminals before


			compl = TokenCoCoCompletion.assureCreated(m_current);
			compl.assureNextTokensPresent();
			// The hint stores the identifier token index, not the lexeme. Because
			// m_tokens_completed stays 0, a later terminal still needs the prefix check.
			compl.m_next_tokens.add((short) this.getTokenIndexResolver().getActualNUMID());
		}
	}


	protected static List<Short> getCompletionTokens(IRNDPath path) {
		final TokenCoCoCompletion res = (TokenCoCoCompletion) path.getCompletion();
		// Precondition: the path carries a completion.
		return res.getNextTokens();
	}

	public boolean newHook = false;



	public boolean run(int completion_mode, IHaltedCallback halted, int HALTED_INTERVAL){
		// The mode is stored before the run flags and hooks use it. Any branch hook is cleared for
		// this run.
		this.m_completion_mode = completion_mode;
		setRNDRunFlags(new TokenCoCoRNDRunFlags(completion_mode));
		super.setBranchHook(null);     
		return super.run(halted, HALTED_INTERVAL);
	}


	protected boolean endCodeCompletionDueToCommit(){
		// This returns true whenever a commit occurs at the cursor. The path fails only if it
		// already suggested a terminal.
		if(m_current.m_cc_commit && this.atCursorForCodeCompletion()){
			final TokenCoCoCompletion compl = (TokenCoCoCompletion)m_current.getCompletion();
			if (compl != null && ( compl.m_tokens_completed > 0)) {
				setPathFailed(); // end completion 
				if (m_trace.isActive(IParserTrace.TraceLevel.Information)) {
					this.traceindent();
					m_trace.println("end completion due to %COMMIT");
				}			
			}
			return true;
		}
		return false;
	}


	/**
	 * consider sys codes quite differently, avoid undefined behaviour of alternative branches after %COMMIT
	 */
	@Override
	protected boolean customOnSysCommit() { 
		// With alternatives still pending at the cursor, %COMMIT is ignored so those alternatives
		// keep contributing suggestions.
		if (atCursorForCodeCompletion() && !m_non_det_pool.isEmpty()) {
			if (m_trace.isActive(IParserTrace.TraceLevel.Information)) {
				this.traceindent();
				m_trace.println("  vmSys ***Completly ignore %COMMIT on code completion ****");
			}
			return true;
		}
		return false;
	}

}
