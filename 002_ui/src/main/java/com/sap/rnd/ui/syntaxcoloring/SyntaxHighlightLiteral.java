/*
 * Describes one literal for syntax coloring: its length, whether it is an error token, its kind,
 * and the Token it came from. All four are fixed at construction. The nested enum derives a kind
 * from a token's category and number.
 */
package com.sap.rnd.ui.syntaxcoloring;

import com.sap.rnd.rndrt.Category;
import com.sap.rnd.rndrt.Token;

public class SyntaxHighlightLiteral implements ISyntaxHighlightLiteral{
	
	public enum LiteralKind{
		ILiteral(12), CLiteral(10), SLiteral(11), Unkown(0);
		private int value;
		private LiteralKind(int v){
			this.value = v;
		}
		public int getValue(){
			return this.value;
		}
		/**
		 * Only tokens in the literal category get a specific kind. Numbers 10, 11 and 12 map to
		 * CLiteral, SLiteral and ILiteral, matching each constant's value. Anything else yields
		 * Unkown.
		 */
		public static LiteralKind forValue(Token t){
			if(Category.CAT_LITERAL.equals(t.m_category)){
				switch(t.m_num){
				case 10: return CLiteral;
				case 11: return SLiteral;
				case 12: return ILiteral;
				default: return Unkown;
				}
			}else{
				return Unkown;
			}
		}
	}
	private final boolean isErrorToken;
	private final int length;
	private final LiteralKind kind;
	/** Underlying token to which this literal corresponds to.*/
	private final Token token;
	
	public SyntaxHighlightLiteral(int literalLength, boolean isErrorToken, LiteralKind kind, Token token) {
		super();
		this.isErrorToken = isErrorToken;
		this.length = literalLength;
		this.kind = kind;
		this.token = token;
	}
	
	
	/**
	 * @return the kind
	 */
	@Override
	public LiteralKind getKind() {
		return kind;
	}
	/**
	 * @return the length
	 */
	@Override
	public int getLength() {
		return length;
	}
	/**
	 * @return the isErrorToken
	 */
	@Override
	public boolean isErrorToken() {
		return isErrorToken;
	}
	
	@Override
	public String toString() {
		// Puts the length before Object's default text, so a length of 5 gives "5-" followed by
		// the class name and hash.
		return  this.length + "-" + super.toString();
	}


	@Override
	public Token getToken() {
		return this.token;
	}

	
}
