/*
 * Builds a JsonPath chain from a path string that is fed one character at a time along with its
 * neighbours. Counters track brackets, parentheses, braces and quotes, and a '.' or closing ']' at
 * balanced depth ends the current segment. close validates the segment, links a new node, picks
 * its interpreter and turns any collected '?' conditions into a ConditionChain. A '..' inserts a
 * descendant node and resets all state.
 */
package org.brivefen.utils;

import java.util.Deque;

final class JsonPathParser {
	private static final String DOUBLE_DOT = "..";
	/**
	 * These count the brackets, parentheses, braces, commas and '?' seen in the current segment;
	 * each quote count is odd while inside a quoted run.
	 */
	int openB = 0;
	int closeB = 0;
	int openC = 0;
	int closeC = 0;
	int openCh = 0;
	int closeCh = 0;
	int commaC = 0;
	int quesC = 0;
	int sqC = 0;
	int dqC = 0;
	/**
	 * b holds the raw segment, bc holds the same text without quoted content and becomes the
	 * node's metadata, and con holds the condition being collected.
	 */
	StringBuilder b = new StringBuilder();
	StringBuilder bc = new StringBuilder();
	StringBuilder con = new StringBuilder();
	JsonPath head = null;
	JsonPath cur = null;
	/**
	 * Condition strings and ConditionOperators are interleaved here, always pushed to the front.
	 */
	Deque<Object> conditions = Utils.<Object>newDeque();

	/**
	 * A '.' inside brackets, parentheses or braces belongs to the segment, so only a balanced dot
	 * ends it.
	 */
	void nextRollover(char ch) throws InvalidJsonPathException {
		if(openB - closeB == 0 && openC - closeC == 0 && openCh - closeCh == 0) {
			close();
			openB = 0;
			closeB = 0;
			openC = 0;
			closeC = 0;
			openCh = 0;
			closeCh = 0;
			sqC = 0;
			dqC = 0;
		} else {
			append(ch);
		}
	}
	void close() throws InvalidJsonPathException {
		if(b.length() > 0) {
			if(openB - closeB != 0 || openC - closeC != 0 || openCh - closeCh != 0) {
				throw new InvalidJsonPathException(b.toString());
			}
			if ("[]".equals(b.toString())) {
				throw new InvalidJsonPathException(b.toString());
			}
			if(sqC % 2 == 1 || dqC % 2 == 1) {
                throw new InvalidJsonPathException(b.toString());
            }
			if(cur == null) {
				cur = new JsonPath(b.toString(), bc.toString());
				head = cur;
			} else {
				cur = cur.addNext(b.toString(), bc.toString());
			}
            cur.isListOpr = cur.token.charAt(0) == Ason.OPEN_BLOCK_BRKT
				&& cur.token.charAt(cur.token.length() - 1) == Ason.CLOSE_BLOCK_BRKT;
			// A segment is a plain key only when it is not bracketed and has no parentheses, '?'
			// or comma.
			cur.isPureToken = !cur.isListOpr && openC <= 0 && quesC <= 0 && commaC <= 0;
			JPathInterpreter.setIntr(this, cur);
			handleSplFn();
            // A bracketed segment is rejected if it has more '?' than '[', or if it has && or ||
            // in its metadata without any '?'; because metadata leaves out quoted text, operators
            // inside quotes do not count.
            if(cur.isListOpr && quesC > openB)
                throw new InvalidJsonPathException(b.toString());
			if(cur.isListOpr && quesC == 0 && (cur.metadata.indexOf("&&") != -1 || cur.metadata.indexOf("||") != -1))
				throw new InvalidJsonPathException(b.toString());
			commaC = 0;
			openCh = 0;
			closeCh = 0;
			b = new StringBuilder();
			bc = new StringBuilder();
			con = new StringBuilder();
			// Since conditions are pushed to the front, polling reads them last first: for a && b
			// the chain is b with AND, then a, and a missing operator defaults to AND.
			if(conditions.size() == 1) {
				cur.cc = new ConditionChain(AsonUtils.parseCondition(conditions.poll().toString(), quesC), ConditionOperators.AND);
			} else {
				Object condition = null;
				ConditionChain tail = null;
				while((condition = conditions.poll()) != null) {
					ConditionOperators operator = (ConditionOperators) conditions.poll();
					if(operator == null) operator = ConditionOperators.AND;
					if(cur.cc == null) {
						cur.cc = new ConditionChain(AsonUtils.parseCondition(condition.toString(), quesC), operator);
						tail = cur.cc;
					} else {
						tail.next = new ConditionChain(AsonUtils.parseCondition(condition.toString(), quesC), operator);
						tail = tail.next;
					}
				}
			}
			quesC = 0;
		}
	}
	/**
	 * For KEY('x') the bounds 5 and indexOf-1 strip the prefix, the quotes and ')', leaving x. The
	 * counted parentheses are undone, and any text after ')' becomes a new node.
	 */
	void handleSplFn() throws InvalidJsonPathException {
		if(cur.token.toUpperCase().startsWith("KEY(")) {
			int indexOf = cur.token.indexOf(')');
			final String ht = cur.token.substring(indexOf + 1);
			cur.token = cur.token.substring(5, indexOf - 1);
			cur.metadata = cur.token;
			cur.isListOpr = false;
			cur.isPureToken = true;
			openC--;
			closeC--;
			if(!NullCheck.isNullOrEmpty(ht)) {
				cur = cur.addNext(ht, ht);
				JPathInterpreter.setIntr(this, cur);
			}
		} else if(cur.token.toUpperCase().startsWith("VALUE(")) {
			int indexOf = cur.token.indexOf(')');
			final String ht = cur.token.substring(indexOf + 1);
			cur.token = cur.token.substring(7, indexOf - 1);
			cur.metadata = cur.token;
			cur.isListOpr = false;
			cur.isPureToken = false;
			openC--;
			closeC--;
			if(!NullCheck.isNullOrEmpty(ht)) {
				cur = cur.addNext(ht, ht);
				JPathInterpreter.setIntr(this, cur);
			}
		}
	}
	void next(char prev, char ch, char nxt) throws InvalidJsonPathException {
		if(prev == '\\' || ch == '\\') {
			// negated escaped character
			append(ch);
			return;
		}

		// Inside an open quote everything is text, and only the matching quote closes it.
		if(sqC % 2 == 1) {
			if(ch == '\'')
				sqC++;

			append(ch);
			return;
		} else if(dqC % 2 == 1) {
			if(ch == '"')
				dqC++;

			append(ch);
			return;
		}
		switch(ch) {
			case '\'':
				if(prev == '\\') {
					// negated escaped character
					append(ch);
					return;
				}
				if(dqC % 2 == 1) {
					append(ch);
					return;
				}
				sqC++;
				append(ch);
				break;
			case '"':
				if(prev == '\\') {
					// negated escaped character
					append(ch);
					return;
				}
				if(sqC % 2 == 1) {
					append(ch);
					return;
				}
				dqC++;
				append(ch);
				break;
			case ' ':
			case '\t':
				if(sqC % 2 == 1 || dqC % 2 == 1) {
					append(ch);
				}
				break;
			case '.':
				// A '..' ends the pending segment, appends a node evaluated with ALLDECENDANTS and
				// clears every counter and buffer; a third dot throws.
				if(nxt == '.') {
					if(prev == '.') {
						throw new InvalidJsonPathException(b.toString());
					}
					nextRollover(ch);
					if(cur == null) {
						cur = new JsonPath(DOUBLE_DOT, DOUBLE_DOT);
						head = cur;
					} else {
						cur = cur.addNext(DOUBLE_DOT, DOUBLE_DOT);
					}
					cur.intr = JPathInterpreter.ALLDECENDANTS;
					openB = 0;
					closeB = 0;
					openC = 0;
					closeC = 0;
					commaC = 0;
					quesC = 0;
					openCh = 0;
					closeCh = 0;
					sqC = 0;
					dqC = 0;
					b = new StringBuilder();
					bc = new StringBuilder();
					con = new StringBuilder();
				} else {
					if(cur != null && b.length() == 0 && cur.token.equals(DOUBLE_DOT)) {
						// invalid token like .. . is encountered
						throw new InvalidJsonPathException(b.toString());
					}
					nextRollover(ch);
				}
				break;
			case '[':
				nextOpenBox();
				break;
			case ']':
				nextCloseBox();
				break;
			case '{':
				nextOpenChain();
				break;
			case '}':
				nextCloseChain();
				break;
			case '(':
				nextOpenCurve();
				break;
			case ')':
				nextCloseCurve();
				break;
			case ',':
				commaC++;
				append(ch);
				break;
            case '?':
				append(ch);
                quesC++;
                break;
            default:
				append(ch);
		}
	}
	void append(char ch) {
		appendCon(ch);
		b.append(ch);
		if(sqC % 2 != 1 && dqC % 2 != 1)
			bc.append(ch);
	}
	/**
	 * This only runs after a '?'. Characters inside both brackets and parentheses build con, a
	 * doubled & or | pushes con and its operator, and once everything is balanced any pending con
	 * is pushed.
	 */
	void appendCon(char ch) {
		if(quesC > 0) {
			int diffB = openB - closeB;
			int diffC = openC - closeC;
			if(diffB == 0 && diffC == 0) {
				if(con.length() > 0) {
					conditions.push(con.toString());
					con = new StringBuilder();
				}
			} else if(diffB > 0 && diffC > 0) {
				if(ch == '&' || ch == '|') {
					if(b.length() > 1 && b.charAt(b.length() - 1) == ch) {
						conditions.push(con.toString());
						if(ch == '&')
							conditions.push(ConditionOperators.AND);
						else
							conditions.push(ConditionOperators.OR);
						con = new StringBuilder();
					}
				} else {
					con.append(ch);
				}
			}
		}
	}
	void nextOpenChain() {
		openCh++;
		append('{');
	}
	void nextCloseChain() {
		closeCh++;
		append('}');
	}
	void nextOpenCurve() {
		append('(');
		openC++;
	}
	void nextCloseCurve() {
		closeC++;
		append(')');
	}
	/**
	 * A top-level '[' that follows text ends that text as its own segment, so a[0] yields the
	 * nodes a and [0].
	 */
	void nextOpenBox() throws InvalidJsonPathException {
		if(	openB == 0 && closeB == 0
			&& openC == 0 && closeC == 0
			&& openCh - closeCh == 0
			&& b.length() >= 1) {
			close();
		}

		append('[');

		openB++;
	}
	void nextCloseBox() throws InvalidJsonPathException {
		closeB++;

		append(']');

		// consider the [ [ 9 && 7 ] == 7 ] ? 2 : 1 case
		if(openB - closeB == 0 && openC - closeC == 0 && openCh - closeCh == 0) {
			close();
			openB = 0;
			closeB = 0;
			openC = 0;
			closeC = 0;
			openCh = 0;
			closeCh = 0;
		}
	}
}
