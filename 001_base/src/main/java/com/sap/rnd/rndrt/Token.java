package com.sap.rnd.rndrt;

/**
 * One token of a parsed source: its text, its terminal number, where it stands (1-based line and
 * column) and what the parser made of it.
 */
public class Token {

	public String m_lexem;
	public int m_num;
	public int m_line;
	public int m_column;
	public Category m_category;
	public ErrorState m_err_state;

	public Token(String lexem, int num, int line, int column, Category category, ErrorState errState) {
		m_lexem = lexem;
		m_num = num;
		m_line = line;
		m_column = column;
		m_category = category;
		m_err_state = errState;
	}
}
