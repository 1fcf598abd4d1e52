/*
 * Interprets a small subset of C held in one string, reading the characters directly and building
 * no syntax tree: GetToken lexes on demand from offset m_cc, and each parse method both checks
 * syntax and, when its bSkip flag is false, computes values as it goes. ParseSource runs pass 1,
 * which registers functions, prototypes and file-level variables and walks every function body in
 * skip mode, so that loops and switches can store the source offsets of their exits and case
 * labels in m_jumpTable. Run then executes a function in pass 2. It moves m_cc back to the
 * function's stored offset, binds arguments from m_Param as variables and evaluates the body,
 * jumping within the text through saved offsets and ResetToken. The expected call order is
 * SetSource, ParseSource, any SetArg calls, Run, then GetReturnValue. Variables of every declared
 * type hold Java long values.
 */
package jp.alvafen.cparser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * All parser state lives in instance fields shared by the recursive methods, so a nested function
 * call keeps the few offsets it must restore in locals and puts m_cc back itself.
 */
public class CParser {

	/**
	 * Source text; m_cc, m_curcc, m_pos and every jump-table offset index into it.
	 */
	StringBuffer m_szSource;
	/**
	 * Character the lexer is looking at; at the end of the text GetChar sets it to a space.
	 */
	char m_ch;
	/**
	 * Index of the next character to read, one past m_ch's index, so a token that starts at m_ch
	 * starts at m_cc - 1.
	 */
	int m_cc;
	/**
	 * Start offset of the token before the current one, copied from m_curcc at each GetToken.
	 */
	int m_lastcc;
	/**
	 * Start offset of the current token. Setting m_cc to it and calling ResetToken lexes the same
	 * token again, which is how loops, calls and lookaheads rewind.
	 */
	int m_curcc;
	/**
	 * Row and column counters; only GetChar changes them.
	 */
	int m_nRow;
	int m_nCol;
	/**
	 * String literals met during evaluation; a literal's value in an expression is its index here.
	 */
	ArrayList<String> m_stringArray = new ArrayList<String>();
	/**
	 * Text of the current identifier or operator token, without any _l_ or _a_ prefix; GetToken
	 * empties it for numbers and string literals.
	 */
	String m_szWord;
	/**
	 * Offset recorded by Declarator for a function name; it becomes the function's body position.
	 */
	int m_pos;
	/**
	 * Argument values for the next Run, filled by SetArg or by a call in the source.
	 */
	CParameter m_Param = new CParameter();

	/**
	 * Set by break, continue and return while executing in pass 2; statement lists stop when any
	 * of them is set, and the enclosing loop, switch or Run clears them.
	 */
	boolean m_bBreak;
	boolean m_bContinue;
	boolean m_bReturn;
	
	Symbol m_iToken;
	
	/**
	 * Value of the last NUMBER token, character constants included; ReturnStatement also writes
	 * it.
	 */
	long m_iVal;
	/**
	 * Text of the last string literal without its quotes; backslashes are kept as they are.
	 */
	String m_szVal;
	
	/**
	 * 1 while ParseSource reads the text, 2 once it has finished; loops, switches and jump
	 * statements behave differently in each pass.
	 */
	int m_iPass;
	
	/**
	 * Type of the last constant: INT, UINT, LONG, ULONG, CHAR or LITERAL.
	 */
	Symbol m_iValType;
	/**
	 * Type read by the last TypeSpecifier or cast; EntryFunction and EntryVariable record it.
	 */
	Symbol m_iIDType;
	Symbol m_iRetType;
	/**
	 * Name taken by Declarator; for variables it carries the _l_ prefix by the time EntryVariable
	 * reads it.
	 */
	String m_szIdentifier;
	/**
	 * Value stored by the last executed return; GetReturnValue and the call path in
	 * PostfixExpression read it.
	 */
	long m_iRetVal;
	
	/**
	 * Keyword and operator spellings, plus function names as FUNCTION and prefixed variable names
	 * as VARIABLE; GetToken decides each token's kind here.
	 */
	HashMap<String, Symbol> m_symTable = new HashMap<String, Symbol>();
	/**
	 * Source offsets keyed by strings such as "57_while_break" or "200_switch_3", where the number
	 * is a token's start offset; pass 1 writes them and pass 2 reads them.
	 */
	HashMap<String, BreakPos> m_jumpTable = new HashMap<String, BreakPos>();
	/**
	 * Live variables in creation order; lookups search from the end, so the newest copy of a name
	 * is the visible one.
	 */
	ArrayList<CVariable> m_varTable = new ArrayList<CVariable>();
	ArrayList<CFunction> m_funcTable = new ArrayList<CFunction>();
	/**
	 * Parameters of the declarator being read, for EntryFunction.
	 */
	ArrayList<CParameterType> m_argList = new ArrayList<CParameterType>();
	/**
	 * Exit offsets of the loops and switches being executed, innermost last.
	 */
	ArrayList<BreakPos> m_breakStack = new ArrayList<BreakPos>();

	public CParser() {
		InitSymTable();
	}

	/**
	 * Maps each keyword and operator spelling to its token; names of functions and variables are
	 * added to the same map later, and no entry is ever removed.
	 */
	private void InitSymTable() {
		m_symTable.put("{", Symbol.BEGIN);
		m_symTable.put("}", Symbol.END);
		m_symTable.put("(", Symbol.LPAREN);
		m_symTable.put(")", Symbol.RPAREN);
		m_symTable.put("[", Symbol.LLPAREN);
		m_symTable.put("]", Symbol.LRPAREN);
		m_symTable.put(",", Symbol.COMMA);
		m_symTable.put(";", Symbol.SEMICOLON);
		m_symTable.put(".", Symbol.PERIOD);
		m_symTable.put("->", Symbol.POINT);
		m_symTable.put("?", Symbol.QUESTION);
		m_symTable.put(":", Symbol.COLON);
		m_symTable.put("\"", Symbol.DBLQUATE);
		m_symTable.put("'", Symbol.QUATE);
		m_symTable.put("++", Symbol.PLUSPLUS);
		m_symTable.put("--", Symbol.MINUSMINUS);
		m_symTable.put("!", Symbol.BOOLNOT);
		m_symTable.put("~", Symbol.BITNOT);
		m_symTable.put("+", Symbol.PLUS);
		m_symTable.put("-", Symbol.MINUS);
		m_symTable.put("*", Symbol.TIMES);
		m_symTable.put("/", Symbol.SLASH);
		m_symTable.put("%", Symbol.MOD);
		m_symTable.put("^", Symbol.XOR);
		m_symTable.put("&", Symbol.AND);
		m_symTable.put("|", Symbol.OR);
		m_symTable.put("&&", Symbol.BOOLAND);
		m_symTable.put("||", Symbol.BOOLOR);
		m_symTable.put(">>", Symbol.SHIFTRIGHT);
		m_symTable.put("<<", Symbol.SHIFTLEFT);
		m_symTable.put("==", Symbol.EQU);
		m_symTable.put("!=", Symbol.NEQ);
		m_symTable.put("<", Symbol.LESS);
		m_symTable.put("<=", Symbol.LEQ);
		m_symTable.put(">", Symbol.GTR);
		m_symTable.put(">=", Symbol.GEQ);
		m_symTable.put("=", Symbol.BECOMES);
		m_symTable.put("+=", Symbol.PLUSEQU);
		m_symTable.put("-=", Symbol.MINUSEQU);
		m_symTable.put("*=", Symbol.TIMESEQU);
		m_symTable.put("/=", Symbol.SLASHEQU);
		m_symTable.put("<<=", Symbol.LSHIFTEQU);
		m_symTable.put(">>=", Symbol.RSHIFTEQU);
		m_symTable.put("|=", Symbol.OREQU);
		m_symTable.put("&=", Symbol.ANDEQU);
		m_symTable.put("^=", Symbol.XOREQU);
		m_symTable.put("%=", Symbol.MODEQU);
		m_symTable.put("if", Symbol.IF);
		m_symTable.put("else", Symbol.ELSE);
		m_symTable.put("while", Symbol.WHITE);
		m_symTable.put("do", Symbol.DO);
		m_symTable.put("break", Symbol.BREAK);
		m_symTable.put("switch", Symbol.SWITCH);
		m_symTable.put("case", Symbol.CASE);
		m_symTable.put("default", Symbol.DEFAULT);
		m_symTable.put("continue", Symbol.CONTINUE);
		m_symTable.put("return", Symbol.RETURN);
		m_symTable.put("for", Symbol.FOR);
		m_symTable.put("goto", Symbol.GOTO);
		m_symTable.put("char", Symbol.CHAR);
		m_symTable.put("int", Symbol.INT);
		m_symTable.put("short", Symbol.SHORT);
		m_symTable.put("long", Symbol.LONG);
		m_symTable.put("void", Symbol.VOID);
		// Upper-case type names are keywords of their own and go through TypeSpecifier like the
		// built-in types.
		m_symTable.put("BYTE", Symbol.BYTE);
		m_symTable.put("WORD", Symbol.WORD);
		m_symTable.put("DWORD", Symbol.DWORD);
		m_symTable.put("BOOL", Symbol.BOOL);
	}

	/**
	 * Only the text and the read position are reset; functions, variables and jump offsets from an
	 * earlier ParseSource stay in their tables.
	 */
	public void SetSource(String szSource) {

		m_szSource = new StringBuffer(szSource);
		m_nRow = 0;
		m_nCol = 0;
		m_cc = 0;
	}
	
	/**
	 * Reads the next character into m_ch. At the end of the source it returns false, and m_ch
	 * becomes a space, so the next token is EOF.
	 */
	private boolean GetChar() {
		boolean result = false;

		if (m_cc < m_szSource.length()) {
			m_ch = m_szSource.charAt(m_cc++);
			// A newline counts as the first column of the new row, so after reading "a\nb" m_nRow
			// is 1 and m_nCol is 2; carriage returns add no column.
			if (m_ch == '\n') {
				m_nRow++;
				m_nCol = 0;
			}
			if (m_ch != '\r') {
				m_nCol++;
			}
			result = true;
		} else {
			m_ch = ' ';
		}

		return result;
	}
	
	/**
	 * Moves m_cc back one place and loads m_ch from that index, which is the character GetChar
	 * just returned; m_nRow and m_nCol are left as they are.
	 */
	private boolean UnGetChar() {
		
		m_ch = m_szSource.charAt(--m_cc);
		return true;
	}
	
	/**
	 * Skips white space and comments, then reads one token starting at m_ch and sets m_iToken,
	 * plus m_iVal, m_szVal, m_szWord and m_curcc as the kind needs. It always returns true: the
	 * end of the text shows as m_iToken EOF, and malformed input throws. On return m_ch is the
	 * first character after the token, so the next call starts there.
	 */
	private boolean GetToken() throws CParserException {
		boolean result = true;
		
		m_lastcc = m_curcc;
		
		// Only space, tab, newline and carriage return count as white space; any other control
		// character reaches the operator lookup and throws there.
		while (m_ch == ' ' || m_ch == '\t' || m_ch == '\n' || m_ch == '\r') {
			if (!GetChar()) {
				m_iToken = Symbol.EOF;
				return result;
			}
		}
		
		// A '/' starts a comment only when '*' or '/' follows it; after a comment the method calls
		// itself, so runs of comments and the white space between them are all skipped.
		if (m_ch == '/') {
			if (!GetChar()) {
				throw new CParserException("予期せぬEOFを検出しました");
			}
			if (m_ch == '*') {
				if (!GetChar()) {
					throw new CParserException("コメント中にEOFを検出しました");
				}
				while (true) {
					if (m_ch == '*') {
						if (!GetChar()) {
							throw new CParserException("コメント中にEOFを検出しました");
						}
						if (m_ch == '/') {
							// If the comment ends the text, GetChar leaves a space and the
							// recursive call yields EOF.
							GetChar();
							return GetToken();
						}
					} else {
						if (!GetChar()) {
							throw new CParserException("コメント中にEOFを検出しました");
						}
					}
				}
			} else if (m_ch == '/') {
				if (!GetChar()) {
					throw new CParserException("予期せぬEOFを検出しました");
				}
				// A // comment has to end with a newline; one that runs to the end of the text
				// throws rather than giving EOF.
				while (m_ch != '\n') {
					if (!GetChar()) {
						throw new CParserException("予期せぬEOFを検出しました");
					}
				}
				return GetToken();
			} else {
				// Backs m_cc up to the character after the '/' and makes '/' current again, so the
				// operator branch below reads "/" or "/=".
				UnGetChar();
				m_ch = '/';
			}
		}
	
		m_szWord = "";
		
		long val = 0;
		if (Character.isDigit(m_ch)) {
			
			m_iValType = Symbol.INT;
			m_iToken = Symbol.NUMBER;
			// m_cc is one past m_ch, so m_cc - 1 is where this token starts.
			m_curcc = m_cc - 1;
			if (m_ch == '0') {
				
				// A lone "0" at the end of the text is the value 0.
				if (!GetChar()) {
					m_iVal = 0;
					return result;
				}
				val = 0;
				if (m_ch == 'x' || m_ch == 'X') {
					
					if (!GetChar()) {
						throw new CParserException("十六進数の記述に誤りがあります");
					}
					
					// Hex digits accumulate base 16: "0x1F" gives 1, then 1 * 16 + 15 = 31. "0x"
					// followed by no hex digit gives 0.
					while (('0' <= m_ch && m_ch <= '9') || 
							('a' <= m_ch && m_ch <= 'f') || 
							('A' <= m_ch && m_ch <= 'F')) {
						
						val *= 16;
						if ('0' <= m_ch && m_ch <= '9') {
							val += (m_ch - '0');
						} else if ('a' <= m_ch && m_ch <= 'f') {
							val += (m_ch - 'a' + 10);
						} else if ('A' <= m_ch && m_ch <= 'F') {
							val += (m_ch - 'A' + 10);
						}
						if (!GetChar()) {
							m_iVal = val;
							return result;
						}
					}
				} else {
					// Octal digits follow the leading zero: "017" gives 1, then 1 * 8 + 7 = 15. An
					// 8 or 9 ends the number, so "09" lexes as 0 followed by 9.
					while ('0' <= m_ch && m_ch <= '7') {
						val *= 8;
						val += (m_ch - '0');
						if (!GetChar()) {
							m_iVal = val;
							return result;
						}
					}
				}
			} else {
				val = m_ch - '0';
				if (!GetChar()) {
					m_iVal = val;
					return result;
				}
				// Decimal digits accumulate base 10: "123" gives 1, 12, 123; values past the long
				// range wrap as Java long arithmetic does.
				while ('0' <= m_ch && m_ch <= '9') {
					val *= 10;
					val += (m_ch - '0');
					if (!GetChar()) {
						m_iVal = val;
						return result;
					}
				}
			}
			m_iValType = Symbol.INT;
			// Suffixes set only the type and leave the value: "42u" is UINT, "42L" LONG, and
			// "42UL" or "42LU" ULONG.
			if (m_ch == 'u' || m_ch == 'U') {
				GetChar();
				m_iValType = Symbol.UINT;
				if (m_ch == 'l' || m_ch == 'L') {
					m_iValType = Symbol.ULONG;
					GetChar();
				}
			} else if (m_ch == 'l' || m_ch == 'L') {
				m_iValType = Symbol.LONG;
				GetChar();
				if (m_ch == 'u' || m_ch == 'U') {
					m_iValType = Symbol.ULONG;
					GetChar();
				}
			}
			m_iVal = val;
		} else if (m_ch == '\'') {
			
			m_iValType = Symbol.CHAR;
			m_iToken = Symbol.NUMBER;
			m_curcc = m_cc - 1;
			GetChar();
			boolean bNumeric = false;
			
			// Simple escapes are swapped for their character code in place, so the common path
			// below takes them like a plain character; '\n' gives 10.
			if (m_ch == '\\') {
				GetChar();
				if (m_ch == 'b') {
					m_ch = 0x08;
				} else if (m_ch == 'f') {
					m_ch = 0x0c;
				} else if (m_ch == 'n') {
					m_ch = 0x0a;
				} else if (m_ch == 'r') {
					m_ch = 0x0d;
				} else if (m_ch == 't') {
					m_ch = 0x09;
				} else if (m_ch == '\'') {
					m_ch = 0x27;
				} else if (m_ch == '"') {
					m_ch = 0x22;
				} else if (m_ch == '\\') {
					m_ch = 0x5c;
				} else if (m_ch == 'x' || m_ch == 'X') {
					
					bNumeric = true;
					val = 0;
					if (!GetChar()) {
						throw new CParserException("16進数の記述に誤りがあります");
					}
					
					while (('0' <= m_ch && m_ch <= '9') || 
							('a' <= m_ch && m_ch <= 'f') || 
							('A' <= m_ch && m_ch <= 'F')) {
						
						val *= 16;
						if ('0' <= m_ch && m_ch <= '9') {
							val += (m_ch - '0');
						} else if ('a' <= m_ch && m_ch <= 'f') {
							val += (m_ch - 'a' + 10);
						} else if ('A' <= m_ch && m_ch <= 'F') {
							val += (m_ch - 'A' + 10);
						}
						if (!GetChar()) {
							m_iVal = val;
							return result;
						}
					}
				} else if ('0' <= m_ch && m_ch <= '7') {
					// Octal escapes work the same way in base 8: '\101' gives 1, 8, then 65.
					bNumeric = true;
					val = m_ch - '0';
					if (!GetChar()) {
						m_iVal = val;
						return result;
					}
					
					while ('0' <= m_ch && m_ch <= '7') {
						val *= 8;
						val += (m_ch - '0');
						if (!GetChar()) {
							m_iVal = val;
							return result;
						}
					}
				} else {
					throw new CParserException("未サポートのエスケープ文字です");
				}
			}

			// A plain or simply escaped character is the current one: take it and step past it.
			if (!bNumeric) {
				val = m_ch;
				GetChar();
			}
			// A closing quote is stepped over when present, but none is required.
			if (m_ch == '\'') {
				GetChar();
			}

			m_iVal = val;
		} else if (m_ch == '"') {
			
			m_curcc = m_cc - 1;
			if (!GetChar()) {
				throw new CParserException("文字列定数の終わりが見つかりません");
			}
			
			m_szVal = "";
			
			// Characters up to the next double quote are copied unchanged; a backslash can't
			// escape a quote, so the first '"' always ends the literal.
			while (m_ch != '"') {
				
				m_szVal = m_szVal + m_ch;
				
				if (!GetChar()) {
					throw new CParserException("文字列定数の終わりがありません");
				}
			}
			// A string literal must be followed by at least one more character in the text.
			if (!GetChar()) {
				throw new CParserException("文字列定数の次がありません");
			}
			m_iValType = Symbol.LITERAL;
			m_iToken = Symbol.LITERAL;
		} else {
		
			// Digits are allowed here only after the first character, since a leading digit took
			// the number branch above.
			if (('a' <= m_ch && m_ch <= 'z') || 
					('A' <= m_ch && m_ch <= 'Z') || 
					('0' <= m_ch && m_ch <= '9') || 
					m_ch == '_') {

				m_curcc = m_cc - 1;
				while (('a' <= m_ch && m_ch <= 'z') || 
						('A' <= m_ch && m_ch <= 'Z') || 
						('0' <= m_ch && m_ch <= '9') || 
						m_ch == '_') {
					
					m_szWord = m_szWord + m_ch;
					
					if (!GetChar()) {
						break;
					}
				}
				
				// local variables and arguments are registered with "_l_" / "_a_" prefixes
				Symbol sym = m_symTable.get(m_szWord);
				// The plain spelling is tried first, so keywords and function names take
				// precedence. Either prefixed form yields VARIABLE, and FindVar settles later
				// which variable is meant; a name found in none of the three forms gives NUL,
				// which Declarator accepts as a new name.
				if (sym == null) {
					String szLocalVar = "_l_" + m_szWord;
					sym = m_symTable.get(szLocalVar);
					if (sym == null) {
						String szArgName = "_a_" + m_szWord;
						sym = m_symTable.get(szArgName);
						if (sym == null) {
							sym = Symbol.NUL;
						}
					}
				}
				
				m_iToken = sym;
			} else {

				m_szWord = m_szWord + m_ch;
				m_curcc = m_cc - 1;
				GetChar();

				if (m_szWord.equals("=")) {
					if (m_ch == '=') {
						m_szWord = m_szWord + m_ch;
						GetChar();
					}
				} else if (m_szWord.equals("!")) {
					if (m_ch == '=') {
						m_szWord = m_szWord + m_ch;
						GetChar();
					}
				} else if (m_szWord.equals("<")) {
					if (m_ch == '=') {
						m_szWord = m_szWord + m_ch;
						GetChar();
					} else if (m_ch == '<') {
						m_szWord = m_szWord + m_ch;
						GetChar();
						if (m_ch == '=') {
							m_szWord = m_szWord + m_ch;
							GetChar();
						}
					}
				} else if (m_szWord.equals(">")) {
					if (m_ch == '=') {
						m_szWord = m_szWord + m_ch;
						GetChar();
					} else if (m_ch == '>') {
						m_szWord = m_szWord + m_ch;
						GetChar();
						if (m_ch == '=') {
							m_szWord = m_szWord + m_ch;
							GetChar();
						}
					}
				} else if (m_szWord.equals("-")) {
					if (m_ch == '>' || m_ch == '=' || m_ch == '-') {
						m_szWord = m_szWord + m_ch;
						GetChar();
					}
				} else if (m_szWord.equals("+")) {
					if (m_ch == '=' || m_ch == '+') {
						m_szWord = m_szWord + m_ch;
						GetChar();
					}
				} else if (m_szWord.equals("*")) {
					if (m_ch == '=') {
						m_szWord = m_szWord + m_ch;
						GetChar();
					}
				} else if (m_szWord.equals("/")) {
					if (m_ch == '=') {
						m_szWord = m_szWord + m_ch;
						GetChar();
					}
				} else if (m_szWord.equals("&")) {
					if (m_ch == '&' || m_ch == '=') {
						m_szWord = m_szWord + m_ch;
						GetChar();
					}
				} else if (m_szWord.equals("|")) {
					if (m_ch == '|' || m_ch == '=') {
						m_szWord = m_szWord + m_ch;
						GetChar();
					}
				} else if (m_szWord.equals("^")) {
					if (m_ch == '=') {
						m_szWord = m_szWord + m_ch;
						GetChar();
					}
				} else if (m_szWord.equals("%")) {
					if (m_ch == '=') {
						m_szWord = m_szWord + m_ch;
						GetChar();
					}
				}
				
				// A spelling not in the table, such as "#" or "@", throws; an unknown pair such as
				// "=>" never reaches here, since '>' doesn't extend '=' and is left for the next
				// token.
				Symbol sym = m_symTable.get(m_szWord);
				if (sym == null) {
					throw new CParserException("不正なシンボルです");
				}
				
				m_iToken = sym;
			}
		}
	
		return result;
	}
	
	/**
	 * Restarts lexing at offset m_cc: the character there becomes m_ch and a token is read from
	 * it. Callers set m_cc to a token start saved from m_curcc, so the same token comes back.
	 */
	private boolean ResetToken() throws CParserException {

		m_ch = m_szSource.charAt(m_cc++);
		return GetToken();
	}
		
	/**
	 * Runs pass 1 over the whole text. Empty text throws, while text holding only white space
	 * gives EOF at once and succeeds. m_iPass becomes 2 only when every external declaration
	 * succeeds; otherwise it stays 1 and false is returned.
	 */
	public boolean ParseSource() throws CParserException {
		boolean result = true;

		if (!GetChar()) {
			throw new CParserException("ソースファイルが空です");
		}
		GetToken();
		m_iPass = 1;

		while (m_iToken != Symbol.EOF) {

			if (!ExternalDeclaration()) {
				result = false;
				return result;
			}
		}

		m_iPass = 2;
		return result;
	}

	/**
	 * Reads one top-level item. With a type in front it is a list of declarators separated by
	 * commas and closed by ';', or a function definition, which ends the item after its body.
	 * Without a type the single declarator is taken as int.
	 */
	private boolean ExternalDeclaration() throws CParserException {
		boolean result = false;
		boolean bLoop;

		if (IsDeclarationSpecifiers()) {
			if (!TypeSpecifier()) {
				return result;
			}
			bLoop = false;
			do {
				if (m_iToken == Symbol.EOF) {
					throw new CParserException("予期せぬEOFを検出しました");
				}

				if (!Declarator(false)) {
					return result;
				}

				// File-level initializers are evaluated now, in pass 1 and not in skip mode: "int
				// g = 2 * 3;" stores 6 in the variable named "_l_g".
				if (m_iToken == Symbol.BECOMES) {
					String szVarName = m_szIdentifier;
					GetToken();
					long iVal = AssignmentExpression(false);
					int index = FindVar(szVarName);
					if (index != -1) {
						CVariable var = m_varTable.get(index);
						var.m_iVal = iVal;
					}
				}

				if (m_iToken == Symbol.COMMA) {
					GetToken();
					bLoop = true;
				} else if (m_iToken == Symbol.SEMICOLON) {
					GetToken();
					return true;
				}
			} while (bLoop);
		} else {
			m_iIDType = Symbol.INT;
			if (!Declarator(false)) {
				return result;
			}
		}
	
		return true;
	}

	private boolean IsType(Symbol token) {
		boolean result;

		switch (token) {
		case  SIGNED:
		case  UNSIGNED:
		case  CHAR:
		case  INT:
		case  SHORT:
		case  LONG:
		case  UCHAR:
		case  UINT:
		case  USHORT:
		case  ULONG:
		case  VOID:
		case  BYTE:
		case  WORD:
		case  DWORD:
		case  BOOL:
			result = true;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}
	
	private boolean IsDeclarationSpecifiers() {
		return IsType(m_iToken);
	}
	
	/**
	 * Reads consecutive type keywords into m_iIDType, starting from INT. A plain type keyword
	 * replaces the current type, so "short long" ends as LONG. Returns false, reading nothing,
	 * when the current token isn't a type.
	 */
	private boolean TypeSpecifier() throws CParserException {
		Symbol iType = Symbol.INT;
		boolean result;

		if (!IsType(m_iToken)) {
			result = false;
		} else {			
			while (IsType(m_iToken)) {
				// signed maps an unsigned type to its signed partner and unsigned maps the other
				// way; either throws when combined with void or BOOL.
				if (m_iToken == Symbol.SIGNED) {
					switch (iType) {
					case  VOID:
					case  BOOL:
						throw new CParserException("signedとは組み合わせらせれません");
					case  CHAR:
					case  INT:
					case  SHORT:
					case  LONG:
						GetToken();
						break;
					case  UCHAR:
					case  BYTE:
						iType = Symbol.CHAR;
						GetToken();
						break;
					case  UINT:
						iType = Symbol.INT;
						GetToken();
						break;
					case  USHORT:
					case  WORD:
						iType = Symbol.SHORT;
						GetToken();
						break;
					case  ULONG:
					case  DWORD:
						iType = Symbol.LONG;
						GetToken();
						break;
					}
				} else if (m_iToken == Symbol.UNSIGNED) {
					switch (iType) {
					case  CHAR:
						iType = Symbol.BYTE;
						GetToken();
						break;
					case  INT:
						iType = Symbol.UINT;
						GetToken();
						break;
					case  SHORT:
						iType = Symbol.USHORT;
						GetToken();
						break;
					case  LONG:
						iType = Symbol.ULONG;
						GetToken();
						break;
					case  VOID:
					case  BOOL:
						throw new CParserException("unsignedと組み合わせられません");
					case  UCHAR:
					case  UINT:
					case  USHORT:
					case  ULONG:
					case  BYTE:
					case  WORD:
					case  DWORD:
						GetToken();
						break;
					}
				} else if (m_iToken == Symbol.CHAR ||
						m_iToken == Symbol.INT ||
						m_iToken == Symbol.SHORT ||
						m_iToken == Symbol.LONG ||
						m_iToken == Symbol.UCHAR ||
						m_iToken == Symbol.UINT ||
						m_iToken == Symbol.USHORT ||
						m_iToken == Symbol.ULONG ||
						m_iToken == Symbol.BYTE ||
						m_iToken == Symbol.WORD ||
						m_iToken == Symbol.DWORD ||
						m_iToken == Symbol.VOID ||
						m_iToken == Symbol.BOOL) {
					iType = m_iToken;
					GetToken();
				}
			}
			m_iIDType = iType;
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Reads the name of one declarator and what follows it: a parameter list with a body or ';'
	 * makes a function, anything else a variable. With bSkip true nothing is registered, which is
	 * how locals are passed over in pass 1. On return the token after the declarator is current.
	 */
	private boolean Declarator(boolean bSkip) throws CParserException {
		boolean result = false;
		
		if (m_iToken == Symbol.TIMES) {
			throw new CParserException("ポインタはサポートしていません");
		}
		
		// NUL is a new name, FUNCTION a name with an earlier prototype, and VARIABLE a local name
		// left in m_symTable by an earlier run of the same block.
		if (m_iToken == Symbol.NUL ||
				m_iToken == Symbol.FUNCTION ||
				m_iToken == Symbol.VARIABLE) {
			m_szIdentifier = m_szWord;
			// With the name current, m_cc points one past the character that follows it; for
			// "f(int a)" that is the 'i' of int, where Run later restarts lexing.
			m_pos = m_cc;
		} else {
			throw new CParserException("不正な宣言子です");
		}

		Symbol iIDKind = m_iToken;
	
		GetToken();
		if (m_iToken == Symbol.LPAREN) {
			GetToken();
			if (!ParameterTypeList(bSkip)) {
				return result;
			}
			
			if (m_iToken != Symbol.RPAREN) {
				throw new CParserException("関数定義の(がありません");
			}
			GetToken();
			// A body is only walked here, in skip mode, so pass 1 can record jump offsets; Run
			// executes it later from m_pos.
			if (m_iToken == Symbol.BEGIN) {
				if (!bSkip) {
					// A new name is registered with its position; a name that already has a
					// prototype gets that position filled in, and a variable name followed by a
					// body throws.
					if (iIDKind == Symbol.NUL) {
						EntryFunction();
					} else if (iIDKind == Symbol.FUNCTION) {
						EntryFunctionSecond();
					} else {
						throw new CParserException("関数の本体がありません");
					}
				}
				m_bBreak = false;
				m_bContinue = false;
				m_bReturn = false;
				GetToken();
				if (!CompoundStatement(true)) {
					return result;
				}
			} else if (m_iToken == Symbol.SEMICOLON) {
				if (!bSkip) {
					EntryFunctionFirst();
				}
			}
		} else {
			if (!bSkip) {
				// Variables, file-level or local, get the _l_ prefix: "count" is stored as
				// "_l_count".
				String varName = "_l_" + m_szIdentifier;
				m_szIdentifier = varName;
				EntryVariable();
			}
		}
	
		return true;
	}
	
	/**
	 * Collects each parameter's type and optional name into m_argList, which it clears first. For
	 * "(int a, long)" the list holds INT with name "a" and LONG with name "". m_iIDType is saved
	 * and restored because each TypeSpecifier overwrites it, and EntryFunction still needs the
	 * return type.
	 */
	private boolean ParameterTypeList(boolean bSkip) throws CParserException {
		m_argList.clear();
		boolean result;
		Symbol iIDTypeSave;

		iIDTypeSave = m_iIDType;

		while (m_iToken != Symbol.RPAREN) {
			CParameterType ptl = new CParameterType();
		
			if (!TypeSpecifier()) {
				result = false;
				return result;
			}
		
			if (m_iToken == Symbol.NUL) {
				ptl.m_szArgName = m_szWord;
				GetToken();
			} else {
				ptl.m_szArgName = "";
			}

			if (!bSkip) {
				ptl.m_iArgType = m_iIDType;
				m_argList.add(ptl);
			}
				
			if (m_iToken == Symbol.COMMA) {
				GetToken();
				continue;
			}

			if (m_iToken == Symbol.RPAREN) {
				break;
			}

			throw new CParserException("関数定義の終わりの）がありません");
		}
		m_iIDType = iIDTypeSave;
		result = true;
	
		return result;
	}
	
	/**
	 * Only the first five parameter types are copied, but m_iArgc keeps the full count, which
	 * PostfixExpression compares with a call's argument count.
	 */
	private boolean EntryFunction() {
		CFunction func = new CFunction();
		func.m_iRetType = m_iIDType;
		func.m_szFuncName = m_szIdentifier;
		func.m_pos = m_pos;
		int n = m_argList.size();
		CParameterType ptl;
		func.m_iArgc = n;
		for (int i = 0; i < n; i++) {
			ptl = m_argList.get(i);
			switch (i) {
			case 0:
				func.m_iArg1Type = ptl.m_iArgType;
				break;
			case 1:
				func.m_iArg2Type = ptl.m_iArgType;
				break;
			case 2:
				func.m_iArg3Type = ptl.m_iArgType;
				break;
			case 3:
				func.m_iArg4Type = ptl.m_iArgType;
				break;
			case 4:
				func.m_iArg5Type = ptl.m_iArgType;
				break;
			}
		}
		
		m_funcTable.add(func);
		// From here on GetToken lexes this name as FUNCTION, which sends a second declaration to
		// EntryFunctionSecond.
		m_symTable.put(m_szIdentifier, Symbol.FUNCTION);
	
		return true;
	}
	
	// a prototype is registered with position 0 until its body is found
	private boolean EntryFunctionFirst() {
		m_pos = 0;
		return EntryFunction();
	}
	
	/**
	 * Linear search returning the first function with this name, or -1.
	 */
	private int FindFunction(String szFunction) {
		int i;
		
		for (i = 0; i < m_funcTable.size(); i++) {
			CFunction func = m_funcTable.get(i);
			if (func.m_szFuncName.equals(szFunction)) {
				return i;
			}
		}
	
		i = -1;
		return i;
	}
	
	/**
	 * A name already marked FUNCTION gets its body position here. m_pos 0 means only a prototype
	 * was seen, so a second body throws. A real body position can't be 0: the name starts at index
	 * 0 or later, so m_cc is at least 2 when Declarator records it.
	 */
	private boolean EntryFunctionSecond() throws CParserException {
		int index = FindFunction(m_szIdentifier);
		if (index != -1) {
			CFunction func = m_funcTable.get(index);
			if (func.m_pos != 0) {
				throw new CParserException("関数の定義が二重です");
			}
			func.m_pos = m_pos;
		} else {
			throw new CParserException("関数が未定義です");
		}
	
		return true;
	}
	
	/**
	 * Appends a new variable with value 0 under m_szIdentifier, which the caller has already
	 * prefixed. Duplicate names are allowed; FindVar's newest-first search makes the latest one
	 * visible.
	 */
	private boolean EntryVariable() {
		CVariable var = new CVariable();
		var.m_szVarName = m_szIdentifier;
		var.m_iVarType = m_iIDType;
	
		m_varTable.add(var);
		m_symTable.put(var.m_szVarName, Symbol.VARIABLE);

		return true;
	}
	
	// searches newest first: the plain name, then as local, then as argument
	private int FindVar(String szVarName) {
		int i;
	
		// Callers pass either a prefixed name, found by this loop, or a plain one, found by the
		// two below. Because _l_ is tried before _a_, a local or file-level variable hides an
		// argument of the same name. Searching newest first lets a recursive call's arguments and
		// locals hide the caller's copies, and RemoveVar drops them in the same order.
		for (i = m_varTable.size() - 1; i >= 0; i--) {
			CVariable var = m_varTable.get(i);
			if (var.m_szVarName.equals(szVarName)) {
				return i;
			}
		}

		String tempName = "_l_" + szVarName;
		for (i = m_varTable.size() - 1; i >= 0; i--) {
			CVariable var = m_varTable.get(i);
			if (var.m_szVarName.equals(tempName)) {
				return i;
			}
		}

		tempName = "_a_" + szVarName;
		for (i = m_varTable.size() - 1; i >= 0; i--) {
			CVariable var = m_varTable.get(i);
			if (var.m_szVarName.equals(tempName)) {
				return i;
			}
		}
		
		i = -1;
		return i;
	}
	
	/**
	 * Returns the value of a variable, number, string literal or parenthesized expression. In skip
	 * mode variables and literals give the placeholder 1 and only their tokens are consumed, while
	 * numbers still give their value. A VARIABLE token whose variable is no longer in m_varTable
	 * reads as 0, as the name stays in m_symTable after its block ends.
	 */
	private long PrimaryExpression(boolean bSkip) throws CParserException {
		long ret = 1L;

		if (m_iToken == Symbol.VARIABLE || (m_iToken == Symbol.NUL && bSkip)) {
		
			if (bSkip) {
				GetToken();
			} else {
				int index = FindVar(m_szWord);
				GetToken();
				if (index != -1) {
					CVariable var = m_varTable.get(index);
					ret = var.m_iVal;
				} else {
					ret = 0;
				}
			}
		} else if (m_iToken == Symbol.NUMBER) {
			ret = m_iVal;
			GetToken();
		} else if (m_iToken == Symbol.LITERAL) {
			if (bSkip) {
				GetToken();
			} else {
				// The first literal evaluated gets index 0, the next 1, and so on.
				m_stringArray.add(m_szVal);
				m_iValType = Symbol.LITERAL;
				GetToken();
				ret = m_stringArray.size() - 1;
			}
		} else if (m_iToken == Symbol.LPAREN) {
			GetToken();
			ret = Expression(bSkip);
			if (m_iToken != Symbol.RPAREN) {
				throw new CParserException("(に対応する)がありません");
			}
			GetToken();
		} else {
			throw new CParserException("数式の記述に誤りがあります");
		}
	
		return ret;
	}

	/**
	 * Handles postfix ++ and --, function calls and plain primary expressions. A call in execute
	 * mode evaluates its arguments, runs the callee through Run and yields m_iRetVal; in skip mode
	 * a call only passes over its tokens and yields 1.
	 */
	private long PostfixExpression(boolean bSkip) throws CParserException {
		long result;
		int index;
		
		if (m_iToken == Symbol.VARIABLE || (m_iToken == Symbol.NUL && bSkip)) {
			String var_name = m_szWord;
			result = PrimaryExpression(bSkip);
			
			// The value returned is the one read before the change: with x at 5, "x++" yields 5
			// and leaves x at 6.
			if (m_iToken == Symbol.PLUSPLUS) {
				if (!bSkip) {
					
					index = FindVar(var_name);
					if (index == -1) {
						throw new CParserException("変数が見つかりません");
					}
					CVariable var = m_varTable.get(index);
					var.m_iVal++;
				}

				GetToken();
			} else if (m_iToken == Symbol.MINUSMINUS) {
				if (!bSkip) {
					
					index = FindVar(var_name);
					if (index == -1) {
						throw new CParserException("変数が見つかりません");
					}
					CVariable var = m_varTable.get(index);
					var.m_iVal--;
				}

				GetToken();
			} else if (m_iToken == Symbol.PERIOD || m_iToken == Symbol.POINT) {
				throw new CParserException("構造体はサポートしていません");
			} else if (m_iToken == Symbol.LLPAREN) {
				throw new CParserException("配列はサポートしていません");
			}
		}
		else if (m_iToken == Symbol.FUNCTION) {
			
			if (!bSkip) {
				String func_name = m_szWord;
				
				index = FindFunction(func_name);
				if (index == -1) {
					throw new CParserException("関数が見つかりません");
				}
				CFunction myfunc = m_funcTable.get(index);

				// Start offset of the function name, where the reader rewinds before calling Run.
				int curcc = m_curcc;
				
				// Steps over the name and the token after it, taken to be '('.
				GetToken();
				GetToken();

				// Arguments are evaluated left to right, then handed on in m_Param, which a call in
				// an argument uses too. At most five are accepted, and the count must equal the
				// declared one.
				CParameter param = new CParameter();
				int argc = 1;
				while (m_iToken != Symbol.RPAREN) {
					long ret = AssignmentExpression(bSkip);
					switch (argc) {
					case 1:
						param.m_iArg1Val = ret;
						param.m_iArg1Type = myfunc.m_iArg1Type;
						break;
					case 2:
						param.m_iArg2Val = ret;
						param.m_iArg2Type = myfunc.m_iArg2Type;
						break;
					case 3:
						param.m_iArg3Val = ret;
						param.m_iArg3Type = myfunc.m_iArg3Type;
						break;
					case 4:
						param.m_iArg4Val = ret;
						param.m_iArg4Type = myfunc.m_iArg4Type;
						break;
					case 5:
						param.m_iArg5Val = ret;
						param.m_iArg5Type = myfunc.m_iArg5Type;
						break;
					default:
						throw new CParserException("引数が5つまでしか指定できません");
					}
					++argc;
					if (m_iToken == Symbol.COMMA) {
						GetToken();
					}
				}
				// argc ends one past the count: "f(1, 2)" leaves argc at 3, giving 2 arguments.
				param.m_iArgc = argc - 1;
				if (param.m_iArgc != myfunc.m_iArgc) {
					throw new CParserException("関数宣言と定義で引数の数が合いません");
				}
				m_Param = param;

				GetToken();
				
				// Start of the token after the call's ')', for example the ';' of "y = f(1);",
				// where reading resumes once the callee returns.
				int retcc = m_curcc;
				
				// rewind to the function name so Run() is called with it
				m_cc = curcc;
				ResetToken();				
				// Run moves m_cc into the callee's text. On success the reader is put back at
				// retcc and the callee's return value becomes this expression's value; if Run
				// returns false the result is 0 and m_cc is not restored.
				if (!Run(m_szWord)) {
					result = 0;
				} else {
					m_cc = retcc;
					ResetToken();
					result = m_iRetVal;
				}
			} else {
				GetToken();
				if (m_iToken != Symbol.LPAREN) {
					throw new CParserException("関数名の後は(が必要です");
				}
				GetToken();
				while (m_iToken != Symbol.RPAREN) {
					AssignmentExpression(true);
					if (m_iToken == Symbol.COMMA) {
						GetToken();
					} else if (m_iToken == Symbol.RPAREN) {
						break;
					} else {
						throw new CParserException("関数定義の)がありません");
					}
				}
				GetToken();
				result = 1;
			}
		}
		else {
			
			if (m_iToken == Symbol.SYSFUNC) {
				throw new CParserException("システム関数はサポートしていません");
			}

			result = PrimaryExpression(bSkip);
		}
	
		return result;
	}
	
	private long UnaryExpression(boolean bSkip) throws CParserException {
		long ret = 0L;
		int index;

		if (m_iToken == Symbol.PLUSPLUS) {
			GetToken();
			// Prefix operators need a variable operand; "++5" throws. An unknown variable leaves
			// the result 0 and changes nothing.
			if (!((m_iToken == Symbol.VARIABLE) || ((m_iToken == Symbol.NUL) && bSkip))) {
				throw new CParserException("このインクリメント演算子の使い方はサポートしていません");
			}
			if (!bSkip) {
				index = FindVar(m_szWord);
				if (index != -1) {
					CVariable var = m_varTable.get(index);
					// The new value is returned: with x at 5, "++x" yields 6 and stores 6.
					ret = var.m_iVal;
					ret++;
					var.m_iVal = ret;
				}
			}
			GetToken();
		} else if (m_iToken == Symbol.MINUSMINUS) {
			GetToken();
			if (!((m_iToken == Symbol.VARIABLE) || ((m_iToken == Symbol.NUL) && bSkip))) {
				throw new CParserException("このデクリメント演算子の使い方はサポートしていません");
			}
			if (!bSkip) {
				index = FindVar(m_szWord);
				if (index != -1) {
					CVariable var = m_varTable.get(index);
					ret = var.m_iVal;
					ret--;
					var.m_iVal = ret;
				}
			}
			GetToken();
		} else if (m_iToken == Symbol.AND) {
			throw new CParserException("アドレス演算子はサポートしていません");
		} else if (m_iToken == Symbol.TIMES) {
			throw new CParserException("ポインタはサポートしていません");
		} else if (m_iToken == Symbol.PLUS ||
				m_iToken == Symbol.MINUS ||
				m_iToken == Symbol.BITNOT ||
				m_iToken == Symbol.BOOLNOT) {
			Symbol curToken = m_iToken;
			GetToken();
			// Unary + leaves the value unchanged. The operand may be a cast, as in -(long)used.
			ret = CastExpression(bSkip);
			if (!bSkip) {
				switch (curToken) {
				case MINUS:
					ret = -ret;
					break;
				case BITNOT:
					// XOR with all 64 bits set flips every bit, so "~5" gives -6.
					ret ^= 0xFFFFFFFFFFFFFFFFL;
					break;
				case BOOLNOT:
					// Logical not gives 0 or 1: "!0" is 1 and "!7" is 0.
					if (ret != 0) {
						ret = 0;
					} else {
						ret = 1;
					}
					break;
				}
			}
		} else {
			ret = PostfixExpression(bSkip);
		}

		return ret;
	}

	/**
	 * A '(' followed by a type is a cast; anything else falls back to a unary expression. The cast
	 * type ends up in m_iIDType after the operand, while the value passes through unchanged, so
	 * "(char)300" yields 300.
	 */
	private long CastExpression(boolean bSkip) throws CParserException {
		long result;
		
		if (m_iToken == Symbol.LPAREN) {
			// Start of the '(' token, used to rewind when no type follows.
			int curcc = m_curcc;
			GetToken();
			if (!TypeSpecifier()) {
				// Not a cast: the parenthesized expression is read again from its "(".
				m_cc = curcc;
				ResetToken();
				result = UnaryExpression(bSkip);
			} else {
				Symbol iCastType = m_iIDType;
				if (m_iToken != Symbol.RPAREN) {
					throw new CParserException("キャスト演算子の)がありません");
				}
				GetToken();
				result = CastExpression(bSkip);
				m_iIDType = iCastType;
			}
		} else {
			result = UnaryExpression(bSkip);
		}
		
		return result;
	}
		
	/**
	 * Multiplies, divides and takes remainders left to right with Java's long arithmetic, which
	 * truncates toward zero: "-7 / 2" gives -3 and "-7 % 2" gives -1. A zero divisor throws only
	 * when executing; in skip mode each operator just sets the placeholder 1.
	 */
	private long MultiplicativeExpression(boolean bSkip) throws CParserException {		
		long ret = CastExpression(bSkip);
		while (m_iToken == Symbol.TIMES ||
			m_iToken == Symbol.SLASH ||
			m_iToken == Symbol.MOD) {
			
			Symbol iTokenSave = m_iToken;
			GetToken();
			long val = CastExpression(bSkip);

			if (!bSkip) {
				switch (iTokenSave) {
				case TIMES:
					ret *= val;
					break;
				case SLASH:
					if (val == 0) {
						throw new CParserException("0で割りました");
					}
					ret /= val;
					break;
				case MOD:
					if (val == 0) {
						throw new CParserException("0で割りました");
					}
					ret %= val;
					break;
				default:
					ret = 1;
				}
			} else {
				ret = 1;
			}
		}
	
		return ret;
	}
	
	/**
	 * Adds and subtracts left to right: "10 - 3 - 2" gives 7 - 2 = 5.
	 */
	private long AdditiveExpression(boolean bSkip) throws CParserException {		
		long ret = MultiplicativeExpression(bSkip);
		while (m_iToken == Symbol.PLUS || m_iToken == Symbol.MINUS) {
			
			Symbol iTokenSave = m_iToken;
			GetToken();
			long val = MultiplicativeExpression(bSkip);
			
			if (!bSkip) {
				switch (iTokenSave) {
				case PLUS:
					ret += val;
					break;
				case MINUS:
					ret -= val;
					break;
				default:
					ret = 1;
				}
			} else {
				ret = 1;
			}
		}
		
		return ret;
	}

	/**
	 * The shift count is narrowed to int, and Java uses only its low six bits for a long, so "1 <<
	 * 65" gives 2. ">>" keeps the sign: "-8 >> 1" gives -4.
	 */
	private long ShiftExpression(boolean bSkip) throws CParserException {	
		long ret = AdditiveExpression(bSkip);
		while (m_iToken == Symbol.SHIFTLEFT || m_iToken == Symbol.SHIFTRIGHT) {			
			
			Symbol iTokenSave = m_iToken;
			GetToken();
			long val = AdditiveExpression(bSkip);
			
			if (!bSkip) {
				switch (iTokenSave) {
				case SHIFTLEFT:
					ret <<= (int)val;
					break;
				case SHIFTRIGHT:
					ret >>= (int)val;
					break;
				default:
					ret = 1;
				}
			} else {
				ret = 1;
			}
		}
		
		return ret;
	}

	/**
	 * Each comparison yields 1 or 0, and chains run left to right: "3 > 2 > 1" is (3 > 2) = 1,
	 * then 1 > 1 = 0. In skip mode every comparison yields 1.
	 */
	private long RelationalExpression(boolean bSkip) throws CParserException {
		long result;

		long ret = ShiftExpression(bSkip);
		while (m_iToken == Symbol.LESS ||
			m_iToken == Symbol.LEQ ||
			m_iToken == Symbol.GTR ||
			m_iToken == Symbol.GEQ) {

			Symbol iTokenSave = m_iToken;
			GetToken();
			long val = ShiftExpression(bSkip);
			
			result = 1;
			if (!bSkip) {
				switch (iTokenSave) {
				case LESS:
					if (ret >= val) {
						result = 0;
					}
					break;
				case LEQ:
					if (ret > val) {
						result = 0;
					}
					break;
				case GTR:
					if (ret <= val) {
						result = 0;
					}
					break;
				case GEQ:
					if (ret < val) {
						result = 0;
					}
					break;
				}
			}
			ret = result;
		}
		
		return ret;
	}
	
	/**
	 * Equality chains the same way: "2 == 2 == 1" is (2 == 2) = 1, then 1 == 1 = 1.
	 */
	private long EqualityExpression(boolean bSkip) throws CParserException {
		long result;

		long ret = RelationalExpression(bSkip);
		while (m_iToken == Symbol.EQU || m_iToken == Symbol.NEQ) {
			Symbol iTokenSave = m_iToken;
			
			GetToken();
			long val = RelationalExpression(bSkip);
			
			result = 1;

			if (!bSkip) {
				switch (iTokenSave) {
				case EQU:
					if (ret != val) {
						result = 0;
					}
					break;
				case NEQ:
					if (ret == val) {
						result = 0;
					}
					break;
				}
			}
			ret = result;
		}
		
		return ret;
	}
	
	/**
	 * Groups to the right, "6 & 3 & 1" as 6 & (3 & 1) = 0, which matches left grouping because &
	 * is associative; ^ and | below work the same way.
	 */
	private long AndExpression(boolean bSkip) throws CParserException {
		long ret = EqualityExpression(bSkip);
		if (m_iToken == Symbol.AND) {
			GetToken();
			long val = AndExpression(bSkip);
			ret = (ret & val);
		}
		
		return ret;
	}

	private long ExclusiveOrExpression(boolean bSkip) throws CParserException {
		long ret = AndExpression(bSkip);
		if (m_iToken == Symbol.XOR) {
			GetToken();
			long val = ExclusiveOrExpression(bSkip);
			ret = (ret ^ val);
		}
		
		return ret;
	}
	
	private long InclusiveOrExpression(boolean bSkip) throws CParserException {
		long ret = ExclusiveOrExpression(bSkip);
		if (m_iToken == Symbol.OR) {
			GetToken();
			long val = InclusiveOrExpression(bSkip);
			ret = (ret | val);
		}
		
		return ret;
	}
	
	/**
	 * The right side is read in skip mode when the left is 0, so "0 && x++" leaves x alone. Any
	 * two nonzero operands give 1: "2 && 3" is 1.
	 */
	private long LogicalAndExpression(boolean bSkip) throws CParserException {
		long ret = InclusiveOrExpression(bSkip);
		if (m_iToken == Symbol.BOOLAND) {
			GetToken();
			long val = LogicalAndExpression(bSkip || ret == 0);
			if ((ret != 0) && (val != 0)) {
				ret = 1;
			} else {
				ret = 0;
			}
		}
		
		return ret;
	}
	
	/**
	 * The right side is skipped when the left is nonzero, so "1 || x++" leaves x alone and yields
	 * 1.
	 */
	private long LogicalOrExpression(boolean bSkip) throws CParserException {		
		long ret = LogicalAndExpression(bSkip);
		if (m_iToken == Symbol.BOOLOR) {
			GetToken();
			long val = LogicalOrExpression(bSkip || ret != 0);
			if ((ret != 0) || (val != 0)) {
				ret = 1;
			} else {
				ret = 0;
			}
		}

		return ret;
	}
	
	/**
	 * Only the chosen branch is executed; the other is read in skip mode. "0 ? a++ : 7" yields 7
	 * and leaves a unchanged, while "5 ? 8 : 9" keeps 8 from the middle expression. The middle is
	 * a full Expression, so it may contain commas.
	 */
	private long ConditionalExpression(boolean bSkip) throws CParserException {
		long result;
		
		long ret = LogicalOrExpression(bSkip);
		if (m_iToken == Symbol.QUESTION) {
			GetToken();		
			result = Expression(bSkip || ret == 0);			
			if (m_iToken != Symbol.COLON) {
				throw new CParserException("条件式の：が見つかりません");
			}
			GetToken();
			long cond = ConditionalExpression(bSkip || ret != 0);
			if (!bSkip) {
				if (ret == 0) {
					result = cond;
				}
			} else {
				result = 1;
			}
		} else {
			result = ret;
		}
		
		return result;
	}
	
	// looks ahead for an assignment operator, then rewinds to the current token
	private boolean IsThereAssignmentOperator() throws CParserException {
		int curcc = m_curcc;
		boolean bExist = false;
		// The left side is read as a cast expression in skip mode, so no variable changes and no
		// function runs. "x += 2" stops on "+=" and gives true; "x + 2" stops on '+' and gives
		// false. Since the text is lexed again from the saved start, each assignment expression is
		// read twice.
		CastExpression(true);
		
		if (m_iToken == Symbol.BECOMES ||
			m_iToken == Symbol.TIMESEQU ||
			m_iToken == Symbol.SLASHEQU ||
			m_iToken == Symbol.MODEQU ||
			m_iToken == Symbol.PLUSEQU ||
			m_iToken == Symbol.MINUSEQU ||
			m_iToken == Symbol.LSHIFTEQU ||
			m_iToken == Symbol.RSHIFTEQU ||
			m_iToken == Symbol.ANDEQU ||
			m_iToken == Symbol.XOREQU ||
			m_iToken == Symbol.OREQU) {
			bExist = true;
		}

		m_cc = curcc;
		ResetToken();

		return bExist;
	}
	
	/**
	 * Without an assignment operator this is a conditional expression. Otherwise the target must
	 * be a variable, and the right side is itself an assignment expression, so "a = b = 3" sets b
	 * and then a to 3. With x at 7, "x -= 2" stores and yields 5. The result is 1 in skip mode or
	 * when the variable isn't found.
	 */
	private long AssignmentExpression(boolean bSkip) throws CParserException {
		long result;
		CVariable var;
		
		if (!IsThereAssignmentOperator()) {
			result = ConditionalExpression(bSkip);
		} else {
			
			if (!((m_iToken == Symbol.VARIABLE) || ((m_iToken == Symbol.NUL) && bSkip))) {
				throw new CParserException("代入式に誤りがあります");
			}
			String var_name = m_szWord;

			int index = FindVar(var_name);
			var = null;
			if (index != -1) {
				var = m_varTable.get(index);
			}
			
			// Steps over the target name and then the operator.
			GetToken();
			
			Symbol iTokenSave = m_iToken;
			GetToken();
			long val = AssignmentExpression(bSkip);
			
			result = 1;
			
			if (!bSkip && var != null) {
				switch (iTokenSave) {
				case BECOMES:
					var.m_iVal = val;
					break;
				case TIMESEQU:
					var.m_iVal = (var.m_iVal * val);
					break;
				case SLASHEQU:
					var.m_iVal = (var.m_iVal / val);
					break;
				case MODEQU:
					var.m_iVal = (var.m_iVal % val);
					break;
				case PLUSEQU:
					var.m_iVal = (var.m_iVal + val);
					break;
				case MINUSEQU:
					var.m_iVal = (var.m_iVal - val);
					break;
				case LSHIFTEQU:
					var.m_iVal = (var.m_iVal << (int)val);
					break;
				case RSHIFTEQU:
					var.m_iVal = (var.m_iVal >> (int)val);
					break;
				case ANDEQU:
					var.m_iVal = (var.m_iVal & val);
					break;
				case XOREQU:
					var.m_iVal = (var.m_iVal ^ val);
					break;
				case OREQU:
					var.m_iVal = (var.m_iVal | val);
					break;
				default:
					throw new CParserException("代入式に誤りがあります");
				}
				result = var.m_iVal;
			}
		}
		
		return result;
	}
	
	/**
	 * Evaluates comma-separated expressions in order and keeps the last value: "a = 1, a + 2"
	 * yields 3.
	 */
	private long Expression(boolean bSkip) throws CParserException {	
		long val = AssignmentExpression(bSkip);
		while (m_iToken == Symbol.COMMA) {
			GetToken();
			val = AssignmentExpression(bSkip);
		}
		
		return val;
	}

	/**
	 * Removes the newest variable with exactly this name; throws when there is none.
	 */
	private void RemoveVar(String szVarName) throws CParserException {
		for (int i = m_varTable.size() - 1; i >= 0; i--) {
			CVariable var = m_varTable.get(i);
			if (var.m_szVarName.equals(szVarName)) {
				m_varTable.remove(i);
				return;
			}
		}
		
		throw new CParserException("変数が削除できませんでした");
	}
	
	/**
	 * Executes a function from the parsed source. It jumps to the stored position, declares each
	 * parameter as an _a_ variable holding the matching m_Param value, runs the body and then
	 * removes those variables. On success the flags are cleared so that a return in the callee
	 * doesn't stop the caller. The result is left in m_iRetVal; a body that runs no return leaves
	 * the previous value there.
	 */
	public boolean Run(String szFuncName) throws CParserException {
		CFunction func;
		boolean result = false;
		int nArg = 1;
		int i;
		ArrayList<String> varLocal;
		
		int index = FindFunction(szFuncName);
		
		if (index != -1) {
			func = m_funcTable.get(index);

			if (func.m_pos == 0) {
				throw new CParserException("関数定義がありません");
			}
		
			m_cc = func.m_pos;
		
			ResetToken();
			
			varLocal = new ArrayList<String>();

			// A function without parameters has ')' as its first token here, so the loop doesn't
			// run.
			while (m_iToken != Symbol.RPAREN) {
		
				if (!TypeSpecifier()) {
					throw new CParserException("関数の引数の記述に誤りがあります");
				}
				// After TypeSpecifier the current token is the parameter's name, held in m_szWord.
				String szVarName = "_a_" + m_szWord;
				varLocal.add(szVarName);
				m_szIdentifier = szVarName;
				EntryVariable();
				
				int varpos = FindVar(szVarName);
				CVariable var = m_varTable.get(varpos);
				
				// Values bind by position; a parameter past the fifth keeps the 0 that
				// EntryVariable gave it.
				switch (nArg) {
				case 1:
					var.m_iVal = m_Param.m_iArg1Val;
					break;
				case 2:
					var.m_iVal = m_Param.m_iArg2Val;
					break;
				case 3:
					var.m_iVal = m_Param.m_iArg3Val;
					break;
				case 4:
					var.m_iVal = m_Param.m_iArg4Val;
					break;
				case 5:
					var.m_iVal = m_Param.m_iArg5Val;
					break;
				}
						
				nArg++;
				
				GetToken();
				if (m_iToken == Symbol.COMMA) {
					GetToken();
				} else if (m_iToken == Symbol.RPAREN) {
					break;
				} else {
					throw new CParserException("関数の引数の指定に誤りがあります");
				}
			}
				
			// Steps over ')' and '{'; CompoundStatement then reads the body up to its closing '}'.
			GetToken();				
			GetToken();
			m_bBreak = false;
			m_bContinue = false;
			m_bReturn = false;
				
			if (CompoundStatement(false)) {
				m_bBreak = false;
				m_bContinue = false;
				m_bReturn = false;
				for (i = 0; i < varLocal.size(); i++) {
					String varName = varLocal.get(i);
					RemoveVar(varName);
				}
				result = true;
			}
		}
		else {
			throw new CParserException("指定された関数が見つかりません");
		}

		return result;
	}
	
	/**
	 * Reads a block whose '{' has already been consumed: declarations first, then statements up to
	 * '}'. It stops early when break, continue or return sets its flag, leaving the construct that
	 * handles the flag to move m_cc. In execute mode the locals declared here are removed on exit.
	 */
	private boolean CompoundStatement(boolean bSkip) throws CParserException {
		boolean result = false;
		boolean bLoop;

		ArrayList<String> varLocal = new ArrayList<String>();
		
		while (IsDeclarationSpecifiers()) {
	
			if (!TypeSpecifier()) {
				return result;
			}
			
			do {
				bLoop = false;
				
				if (m_iToken == Symbol.EOF) {
					throw new CParserException("ファイルの終わりに達しました");
				}
				
				// The name is recorded from m_szWord before Declarator moves past it; it matches
				// the _l_ name that Declarator registers.
				if (!bSkip) {
					String szVarName = "_l_" + m_szWord;
					varLocal.add(szVarName);
				}
				
				if (!Declarator(bSkip)) {
					return result;
				}
	
				// Initializers run in declaration order, so in "int n = 4, m = n + 1;" m gets 5.
				if (m_iToken == Symbol.BECOMES) {
					String varName = m_szIdentifier;
					GetToken();
					long val = AssignmentExpression(bSkip);
					if (!bSkip) {
						int index = FindVar(varName);
						CVariable var = m_varTable.get(index);
						var.m_iVal = val;
					}
				}
		
				if (m_iToken == Symbol.COMMA) {	
					GetToken();
					bLoop = true;
				} else if (m_iToken == Symbol.SEMICOLON) {
					GetToken();
				}
				
			} while (bLoop);
		}
	
		while (m_iToken != Symbol.END) {
	
			if (!Statement(bSkip)) {
				break;
			}
				
			if (m_bBreak == true || m_bContinue == true || m_bReturn == true) {
				break;
			}
		}
		
		// Steps past the token that ended the loop, which is the '}' when the block ran to its
		// end.
		GetToken();

		if (!bSkip) {
			for (int i=0; i < varLocal.size(); i++) {
				String varName = varLocal.get(i);
				RemoveVar(varName);
			}
		}

		result = true;
	
		return result;
	}
	
	/**
	 * Dispatches on the current token. An expression statement is followed by one GetToken that
	 * steps over its ';'. An undefined name passes only in skip mode, so it survives pass 1 and
	 * throws when executed.
	 */
	private boolean Statement(boolean bSkip) throws CParserException {
		switch (m_iToken) {
		case VARIABLE:
		case FUNCTION:
		case SYSFUNC:
			Expression(bSkip);
			GetToken();
			break;
		case NUL:
			if (!bSkip) {
				throw new CParserException("未定義の識別子です");
			}
			Expression(bSkip);
			GetToken();
			break;
		case SEMICOLON:
			GetToken();
			break;
		case BEGIN:
			GetToken();
			if (!CompoundStatement(bSkip)) {
				return false;
			}
			break;
		case WHITE:
			return WhileStatement(bSkip);
		case BREAK:
			return BreakStatement(bSkip);
		case CONTINUE:
			return ContinueStatement(bSkip);
		case DO:
			return DoStatement(bSkip);
		case FOR:
			return ForStatement(bSkip);
		case IF:
			return IfStatement(bSkip);
		case SWITCH:
			return SwitchStatement(bSkip);
		case CASE:
			return CaseStatement(bSkip);
		case DEFAULT:
			return DefaultStatement(bSkip);
		case RETURN:
			return ReturnStatement(bSkip);
		default:
			throw new CParserException("未定義の識別子です");
		}
		return true;
 	}

	/**
	 * Each loop or switch executed in pass 2 pushes its exit offset on entry and pops it on
	 * leaving, so nested constructs pop in reverse order.
	 */
	private void PushBreakPosition(int pos) {
		BreakPos position = new BreakPos();
		position.m_pos = pos;
		m_breakStack.add(position);
	}
	
	private int PopBreakPosition() {
		int last = m_breakStack.size() - 1;
		BreakPos position = m_breakStack.get(last);
		m_breakStack.remove(last);
		return position.m_pos;
	}
	
	// pass 1 records the position after the loop in the jump table, pass 2 executes it
	private boolean WhileStatement(boolean bSkip) throws CParserException {
		boolean result = false;
		boolean bLoop;
				
		m_bBreak = false;
		m_bContinue = false;

		GetToken();
		if (m_iToken != Symbol.LPAREN) {
			throw new CParserException("white文の(がありません");
		}
		GetToken();
		
		// Start of the condition; it is both the jump-table key and where every iteration
		// restarts, so a loop at offset 57 uses "57_while_break".
		int pos_whileloop = m_curcc;		
		
		// The exit has to come from the table because a false condition means the body is never
		// read in pass 2.
		if (m_iPass == 2 && !bSkip) {
			String label = String.format("%d_while_break", pos_whileloop); //$NON-NLS-1$
			BreakPos position = m_jumpTable.get(label);
			if (position != null) {
				PushBreakPosition(position.m_pos);
			} else {
				throw new CParserException("内部処理エラー while_loop");
			}
		}
		
		bLoop = false;

		do {
			bLoop = false;
		
			long ret = Expression(bSkip);

			if (m_iToken != Symbol.RPAREN) {
				throw new CParserException("while文の)がありません");
			}
			GetToken();
			
			// Pass 1, and a skipped loop, walk the body once and record where the loop ends.
			if (m_iPass == 1 || bSkip) {
				if (Statement(bSkip)) {
					String label = String.format("%d_while_break", pos_whileloop); //$NON-NLS-1$
					BreakPos position = new BreakPos();
					position.m_pos = m_curcc;
					m_jumpTable.put(label, position);
					result = true;
				}
				return result;
			}
			
			if (ret != 0) {
			
				if (!Statement(bSkip)) {
					return result;
				}
				
				// After continue the loop goes back to the condition just as after a normal
				// iteration.
				if (!m_bBreak && !m_bReturn) {
					m_bContinue = false;
					// Rewinding to the condition lexes it again, so its value is recomputed for
					// each iteration.
					m_cc = pos_whileloop;
					ResetToken();
					bLoop = true;
				}
			}
		} while (bLoop);

		// Leaves through the recorded exit. m_bReturn stays set so enclosing blocks stop too.
		m_cc = PopBreakPosition();
		ResetToken();
		
		m_bBreak = false;
		m_bContinue = false;
		
		result = true;
	
		return result;
	}
	
	private boolean BreakStatement(boolean bSkip) throws CParserException {
		GetToken();
		if (m_iToken != Symbol.SEMICOLON) {
			throw new CParserException("breakの後の;がありません");
		}
		GetToken();
		
		// In pass 1 and in skip mode the statement is only read, so walking a body never stops at
		// it.
		if (m_iPass != 1 && !bSkip) {
			m_bBreak = true;
		}
	
		return true;
	}	

	private boolean ContinueStatement(boolean bSkip) throws CParserException {
		GetToken();
		if (m_iToken != Symbol.SEMICOLON) {
			throw new CParserException("continueの後の;がありません");
		}
		GetToken();
		
		if (m_iPass != 1 && !bSkip) {
			m_bContinue = true;
		}
	
		return true;
	}	
	
	/**
	 * Runs the body first, then evaluates the trailing while condition and, while it holds,
	 * rewinds to the body start. pos_doloop is the offset of the body's first token. Pass 1 stores
	 * "<pos>_do_break", the offset after the closing ';', and "<pos>_do_continue", the offset of
	 * the condition.
	 */
	private boolean DoStatement(boolean bSkip) throws CParserException {
		boolean result = false;
		boolean bLoop;

		long ret;
		boolean bLocalSkip;
		
		m_bBreak = false;
		m_bContinue = false;

		GetToken();
	
		int pos_doloop = m_curcc;
		int pos_whileloop = -1;

		if (m_iPass == 2 && !bSkip) {
			String label = String.format("%d_do_break", pos_doloop); //$NON-NLS-1$
			BreakPos pos = m_jumpTable.get(label);
			if (pos != null) {
				PushBreakPosition(pos.m_pos);
			} else {
				throw new CParserException("doのジャンプテーブルが不正です");
			}
		}
		
		bLoop = false;
		
		while (Statement(bSkip)) {
			
			bLocalSkip = false;
			bLoop = false;
			
			if (m_iPass == 2) {
				if (m_bBreak || m_bReturn) {
					m_cc = PopBreakPosition();
					ResetToken();
					m_bBreak = false;
					m_bContinue = false;
					return true;
				}

				// continue jumps straight to the condition, and bLocalSkip skips the "while ("
				// check because the reader already stands on the condition.
				if (m_bContinue) {
					m_bContinue = false;
					m_cc = m_jumpTable.get(String.format("%d_do_continue", pos_doloop)).m_pos; //$NON-NLS-1$
					ResetToken();
					bLocalSkip = true;
				}
			}
		
			if (!bLocalSkip) {
				if (m_iToken != Symbol.WHITE) {
					throw new CParserException("do文の後のwhileがありません");
				}
				GetToken();
				if (m_iToken != Symbol.LPAREN) {
					throw new CParserException("whileの後の(がありません");
				}
				GetToken();

				pos_whileloop = m_curcc;
			}
			
			ret = Expression(bSkip);

			if (m_iToken != Symbol.RPAREN) {
				throw new CParserException("whileの後の)がありません");
			}
			GetToken();
			if (m_iToken != Symbol.SEMICOLON) {
				throw new CParserException("while文の後の()の後に;がありません");
			}
			GetToken();
			
			// Pass 1 and skip mode read the loop once and record its offsets without repeating it.
			if (m_iPass == 1 || bSkip) {
				String label = String.format("%d_do_break", pos_doloop); //$NON-NLS-1$
				BreakPos pos = new BreakPos();
				pos.m_pos = m_curcc;
				m_jumpTable.put(label, pos);
				pos = new BreakPos();
				pos.m_pos = pos_whileloop;
				m_jumpTable.put(String.format("%d_do_continue", pos_doloop), pos); //$NON-NLS-1$
				result = true;
				break;
			}

			// A true condition rewinds to the body start for another pass.
			if (ret != 0) {
				m_cc = pos_doloop;
				ResetToken();
				bLoop = true;
			}
			
			// A false condition pops the exit offset, which is where the reader already stands.
			if (!bLoop) {
				m_cc = PopBreakPosition();
				ResetToken();
				m_bBreak = false;
				m_bContinue = false;
				result = true;
				break;
			}
		}
	
		return result;
	}
	
	/**
	 * Runs the initializer once. pos_for, the condition's start offset, is both where each
	 * iteration restarts and the key of "<pos>_for_break". For "for (i = 0; i < 3; i++)" the body
	 * runs with i at 0, 1 and 2; after the third step i is 3, the condition gives 0, and the loop
	 * pops its exit and jumps past the body.
	 */
	private boolean ForStatement(boolean bSkip) throws CParserException {
		boolean result = false;
		boolean bLoop;

		int pos_step;

		m_bBreak = false;
		m_bContinue = false;

		GetToken();
		if (m_iToken != Symbol.LPAREN) {
			throw new CParserException("for文の後に(がありません");
		}
		GetToken();

		if (m_iToken != Symbol.SEMICOLON) {
			Expression(bSkip);
			if (m_iToken != Symbol.SEMICOLON) {
				throw new CParserException("for文の初期化式の後に;がありません");
			}
		}
		GetToken();

		int pos_for = m_curcc;

		if (m_iPass == 2 && !bSkip) {
			String label = String.format("%d_for_break", pos_for); //$NON-NLS-1$
			BreakPos pos = m_jumpTable.get(label);
			if (pos != null) {
				PushBreakPosition(pos.m_pos);
			} else {
				throw new CParserException("for文のジャンプテーブルが不正です");
			}
		}

		bLoop = false;

		// An empty condition is true.
		long ret = 1;
		do {
			bLoop = false;
			if (m_iToken != Symbol.SEMICOLON) {
				ret = Expression(bSkip);
				if (m_iToken != Symbol.SEMICOLON) {
					throw new CParserException("for文の比較式の;がありません");
				}
			}
			GetToken();
			
			// Start offset of the step, which runs after each pass of the body.
			pos_step = m_curcc;
			
			if (m_iToken != Symbol.RPAREN) {
				// The step is only passed over here; it runs after the body, from pos_step.
				Expression(true);
				if (m_iToken != Symbol.RPAREN) {
					throw new CParserException("for文の)がありません");
				}
			}
			GetToken();

			if (m_iPass == 1 || bSkip) {
				if (Statement(bSkip)) {
					String label = String.format("%d_for_break", pos_for); //$NON-NLS-1$
					BreakPos pos = new BreakPos();
					pos.m_pos = m_curcc;
					m_jumpTable.put(label, pos);
					result = true;
				}
				return result;
			}

			if (ret != 0) {
				if (!Statement(bSkip)) {
					return result;
				}
				if (m_bBreak || m_bReturn) {
					break;
				}
				// After continue, or a normal end of the body, the step runs in execute mode and
				// the reader returns to the condition.
				m_bContinue = false;
				m_cc = pos_step;
				ResetToken();
				if (m_iToken != Symbol.RPAREN) {
					Expression(bSkip);
				}
				m_cc = pos_for;
				ResetToken();
				bLoop = true;
			}

		} while (bLoop);

		m_cc = PopBreakPosition();
		ResetToken();

		m_bBreak = false;
		m_bContinue = false;

		result = true;

		return result;
	}
	
	/**
	 * The branch not taken is read in skip mode so the reader passes over it; in pass 1 both
	 * branches are walked, which records jump offsets in each. An else binds to the nearest if,
	 * since the inner IfStatement consumes it first.
	 */
	private boolean IfStatement(boolean bSkip) throws CParserException {
		boolean result = false;
		
		GetToken();
		if (m_iToken != Symbol.LPAREN) {
			throw new CParserException("ifの後の(がありません");
		}
		GetToken();

		long ret = Expression(bSkip);

		if (m_iToken != Symbol.RPAREN) {
			throw new CParserException("ifの後の)がありません");
		}
		GetToken();
		
		if (ret != 0) {
		
			if (!Statement(bSkip)) {
				return result;
			}
			
			if (m_iToken == Symbol.ELSE) {
				GetToken();
				if (!Statement(true)) {
					return result;
				}
			}
		} else {
			if (!Statement(true)) {
				return result;
			}
			if (m_iToken == Symbol.ELSE) {
				GetToken();
				if (!Statement(bSkip)) {
					return result;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Pass 1 records where each case label's statement starts under "<pos>_switch_<value>", plus
	 * "_default" and "_break" entries; pass 2 jumps to the matching offset and runs on from there.
	 * pos_switch is the offset of the switch keyword, so "case 3:" in a switch at offset 200 is
	 * stored as "200_switch_3".
	 */
	private boolean SwitchStatement(boolean bSkip) throws CParserException {
		boolean result = false;
		String label;
		BreakPos pos;

		int pos_switch = m_curcc;
		
		// The exit is pushed in pass 2 even in skip mode, which matches the pop at the end.
		if (m_iPass == 2) {
			label = String.format("%d_switch_break", pos_switch); //$NON-NLS-1$
			pos = m_jumpTable.get(label);
			if (pos != null) {
				PushBreakPosition(pos.m_pos);
			} else {
				throw new CParserException("switchのジャンプテーブルが不正です");
			}
		}

		GetToken();
		if (m_iToken != Symbol.LPAREN) {
			throw new CParserException("switchの後に(がありません");
		}
		GetToken();
		
		long ret = Expression(bSkip);
		
		if (m_iToken != Symbol.RPAREN) {
			throw new CParserException("switch (の後の)がありません");
		}
		GetToken();
		if (m_iToken != Symbol.BEGIN) {
			throw new CParserException("switch()の後に{がありません");
		}
		GetToken();
		
		// Case values are evaluated here in execute mode. Only labels written directly inside the
		// braces are recorded; a label reached through Statement in pass 1 makes CaseStatement
		// throw.
		if (m_iPass == 1) {
			while (m_iToken != Symbol.END) {
		
				if (m_iToken == Symbol.CASE) {
			
					GetToken();
					long val = Expression(false);
					if (m_iToken != Symbol.COLON) {
						throw new CParserException("caseの後に:がありません");
					}
					GetToken();
					label = String.format("%d_switch_%d", pos_switch, val); //$NON-NLS-1$
					pos = new BreakPos();
					pos.m_pos = m_curcc;
					m_jumpTable.put(label, pos);
		
					if (!Statement(true)) {
						return result;
					}
				} else if (m_iToken == Symbol.DEFAULT) {
			
					GetToken();
					if (m_iToken != Symbol.COLON) {
						throw new CParserException("defaultの後の:がありません");
					}
					GetToken();
					label = String.format("%d_switch_default", pos_switch); //$NON-NLS-1$
					pos = new BreakPos();
					pos.m_pos = m_curcc;
					m_jumpTable.put(label, pos);
					
					if (!Statement(true)) {
						return result;
					}
				} else {
					if (!Statement(true)) {
						return result;
					}
				}
			}
			GetToken();

			label = String.format("%d_switch_break", pos_switch); //$NON-NLS-1$
			pos = new BreakPos();
			pos.m_pos = m_curcc;
			m_jumpTable.put(label, pos);
	
			return true;
		}
		
		// Lookup order: the case for the value, then default, then the break offset.
		label = String.format("%d_switch_%d", pos_switch, ret); //$NON-NLS-1$
		pos = m_jumpTable.get(label);
		if (pos == null) {
			label = String.format("%d_switch_default", pos_switch); //$NON-NLS-1$
			pos = m_jumpTable.get(label);
			if (pos == null) {
				label = String.format("%d_switch_break", pos_switch); //$NON-NLS-1$
				pos = m_jumpTable.get(label);
				if (pos == null) {
					throw new CParserException("switchのジャンプテーブルが不正です");
				}
			}
		}
		
		m_cc = pos.m_pos;
		ResetToken();

		while (true) {
	
			if (m_iToken != Symbol.END) {
				if (!Statement(bSkip)) {
					break;
				}
				// Statements run on across later labels until break, continue or return, as in C.
				if (!m_bBreak && !m_bContinue && !m_bReturn) {
					continue;
				}
			}
					
			// Only m_bBreak is cleared, so a continue or return inside the switch still reaches
			// the enclosing loop or function.
			m_cc = PopBreakPosition();
			ResetToken();
			m_bBreak = false;
			
			result = true;
			break;
		}
	
		return result;

	}
	
	/**
	 * Reached in pass 2 when execution runs into another label; steps over "case", its value and
	 * the ':' and runs the next statement.
	 */
	private boolean CaseStatement(boolean bSkip) throws CParserException {
		
		if (m_iPass != 2) {
			throw new CParserException("Case文の不正処理");
		}
		GetToken();
		
		Expression(bSkip);
	
		GetToken();
		return Statement(bSkip);
	}
	
	/**
	 * Steps over "default" and the ':' and runs the next statement.
	 */
	private boolean DefaultStatement(boolean bSkip) throws CParserException {
	
		if (m_iPass != 2) {
			throw new CParserException("Default文の不正処理");
		}
		GetToken();

		GetToken();
		return Statement(bSkip);
	}
	
	/**
	 * The value is stored only when executing; "return;" leaves m_iRetVal as it was. m_bReturn is
	 * set only in pass 2, so walking a body in pass 1 continues past the return.
	 */
	private boolean ReturnStatement(boolean bSkip) throws CParserException {
	
		GetToken();

		if (m_iToken != Symbol.SEMICOLON) {
			long ret = Expression(bSkip);
			if (!bSkip) {
				m_iVal = ret;
				m_iRetVal = ret;
			}
		}
		
		if (m_iToken != Symbol.SEMICOLON) {
			throw new CParserException("returnの後に;がありません");
		}
		GetToken();

		if (m_iPass == 2) {
			if (!bSkip) {
				m_bReturn = true;
			}
		}
		return true;
	}


	/**
	 * Sets argument 1 to 5 for the next Run, typed INT; any other index is ignored and still
	 * returns true. m_iArgc becomes index, so arguments should be set in increasing order; Run
	 * binds by position and doesn't check the count.
	 */
	public boolean SetArg(int index, long iVal) {
	
		switch (index) {
		case 1:
			m_Param.m_iArg1Val = iVal;
			m_Param.m_iArg1Type = Symbol.INT;
			m_Param.m_iArgc = 1;
			break;
		case 2:
			m_Param.m_iArg2Val = iVal;
			m_Param.m_iArg2Type = Symbol.INT;
			m_Param.m_iArgc = 2;
			break;
		case 3:
			m_Param.m_iArg3Val = iVal;
			m_Param.m_iArg3Type = Symbol.INT;
			m_Param.m_iArgc = 3;
			break;
		case 4:
			m_Param.m_iArg4Val = iVal;
			m_Param.m_iArg4Type = Symbol.INT;
			m_Param.m_iArgc = 4;
			break;
		case 5:
			m_Param.m_iArg5Val = iVal;
			m_Param.m_iArg5Type = Symbol.INT;
			m_Param.m_iArgc = 5;
			break;
		}
		
		return true;
	}
	
	public long GetReturnValue() {
		return m_iRetVal;
	}

	/**
	 * Inner class, so each instance belongs to a CParser. The text is kept only in m_szErrorMsg;
	 * the implicit Exception() constructor leaves getMessage() null.
	 */
	public class CParserException extends Exception {

		static final long serialVersionUID = 1L;

		public String m_szErrorMsg;
	
		CParserException(String szMsg) {
			m_szErrorMsg = szMsg;
		}
	}

	/**
	 * Token kinds from GetToken, and also the type tags kept in m_iValType, m_iIDType and the
	 * tables.
	 */
	enum Symbol {			
		EOF, NUL, NUMBER, LITERAL, VARIABLE, FUNCTION, SYSFUNC, 
		BEGIN, END, LPAREN, RPAREN, LLPAREN, LRPAREN, COMMA, 
		SEMICOLON, PERIOD, POINT, QUESTION, COLON, DBLQUATE, 
		QUATE, PLUSPLUS, MINUSMINUS, BOOLNOT, BITNOT, PLUS, 
		MINUS, TIMES, SLASH, MOD, XOR, AND, OR, BOOLAND, 
		BOOLOR, SHIFTRIGHT, SHIFTLEFT, EQU, NEQ, LESS, LEQ, 
		GTR, GEQ, BECOMES, PLUSEQU, MINUSEQU, TIMESEQU, 
		SLASHEQU, LSHIFTEQU, RSHIFTEQU, OREQU, ANDEQU, 
		XOREQU, MODEQU, IF, ELSE, WHITE, DO, BREAK, SWITCH, 
		CASE, DEFAULT, CONTINUE, RETURN, FOR, GOTO, SIGNED, 
		UNSIGNED, CHAR, INT, SHORT, LONG, UCHAR, UINT, USHORT, 
		ULONG, VOID, BYTE, WORD, DWORD, BOOL
	}

	/**
	 * A live variable under its prefixed name. Its value is a long whatever the declared type, so
	 * "char c = 300;" keeps 300.
	 */
	class CVariable {
		public String m_szVarName;
		public Symbol m_iVarType;
		public long m_iVal;
		public StringBuffer m_szVal;
	}

	class CParameterType {
		public String m_szArgName;
		public Symbol m_iArgType;
	}

	/**
	 * Arguments for one call, in five fixed slots plus a count.
	 */
	class CParameter {
		public long m_iArg1Val;
		public String m_szArg1Val;
		public Symbol m_iArg1Type;
		public long m_iArg2Val;
		public String m_szArg2Val;
		public Symbol m_iArg2Type;
		public long m_iArg3Val;
		public String m_szArg3Val;
		public Symbol m_iArg3Type;
		public long m_iArg4Val;
		public String m_szArg4Val;
		public Symbol m_iArg4Type;
		public long m_iArg5Val;
		public String m_szArg5Val;
		public Symbol m_iArg5Type;
		public int m_iArgc;
	}

	/**
	 * A declared function. m_pos is the offset Run restarts at, and 0 when only a prototype has
	 * been seen.
	 */
	class CFunction {
		public String m_szFuncName;
		public Symbol m_iRetType;
		public int m_pos;
		public Symbol m_iArg1Type;
		public Symbol m_iArg2Type;
		public Symbol m_iArg3Type;
		public Symbol m_iArg4Type;
		public Symbol m_iArg5Type;
		public int m_iArgc;
	}
	
	/**
	 * One source offset, used both in m_jumpTable and on m_breakStack.
	 */
	class BreakPos {
		int m_pos;
	}
}
