/*
 * Parses JSON text one character at a time, driving a stack of JsonTokenizer objects, one per open
 * object or array. nextChar toggles string mode on unescaped quotes, skips comments, and routes
 * separators and brackets to the current tokenizer. Closing a bracket pops its tokenizer, flushes
 * the last value and hands the container to the parent. The first container opened is kept in
 * root.
 */
package org.brivefen.utils;

import java.util.Deque;

final class JsonWalker {

	/**
	 * Records whether the last significant character was a comma or a separator, so that one
	 * trailing before a closing bracket can be rejected.
	 */
	private static final int comma = 0;
	private static final int semicolon = 1;
	private static final int def = -1;

	private static final int starCmt = 1;
	private static final int lineCmt = 2;
	private static final int defCmt = 0;

	JsonTokenizer root = null;
	final Deque<JsonTokenizer> stack = Utils.newDeque();
	boolean skip = false;
	boolean comment = false;
	boolean justFlippedAQuote = false;
	/**
	 * True when the previous character is an escape character that was not itself escaped.
	 */
	boolean escaped = false;
	volatile int justFacedAComma = def;
	volatile int commentType = defCmt;
	volatile char prevChar = '\0';
	volatile JsonTokenizer tokenizer = new JsonTokenizer(JsonObjectType.VAL);
	final char jsonQuote;
	final boolean lenient;
	final JsonRef ref = new JsonRef();
	JsonWalker(char jsonQuote, boolean lenient) {
		this.jsonQuote = jsonQuote;
		this.lenient = lenient;
	}
	boolean isCommentStart(char ch) {
		return isStarComment(ch) || isLineComment(ch);
	}
	boolean isStarComment(char ch) {
		boolean matched = ch == Ason.STAR_CHT && prevChar == Ason.FRWD_CHT;
		if(matched) {
			commentType = starCmt;
		}
		return matched;
	}
	boolean isLineComment(char ch) {
		boolean matched = ch == Ason.FRWD_CHT && prevChar == Ason.FRWD_CHT;
		if(matched) {
			commentType = lineCmt;
		}
		return matched;
	}
	boolean isCommentEnd(char ch) {
		if(commentType == lineCmt && (ch == Ason.CR_CHT || ch == Ason.EOL_CHT)) {
			commentType = defCmt;
			return true;
		} else if(commentType == starCmt && ch == Ason.FRWD_CHT && prevChar == Ason.STAR_CHT) {
			commentType = defCmt;
			return true;
		}
		return false;
	}
	void nextChar(char ch) {
		// A quote preceded by an unescaped escape character is kept as text; otherwise it toggles
		// skip mode, in which separators are treated as plain characters.
		if(!comment && ch == jsonQuote) {
			if(justFacedAComma != def)
				justFacedAComma = def;
			// A closing quote sets justFlippedAQuote, so a quote right after it, as in "a""b",
			// throws; any other character clears the flag.
			if(justFlippedAQuote)
				throw new IllegalArgumentException("Invalid json!"); //consecutive "
			if(escaped) {
				tokenizer.next(ch);
			} else {
				skip = !skip; // starting to skip or ending it, i.e. switch
				justFlippedAQuote = !skip;
				tokenizer.nextQuote();
			}
		} else if(!skip) {
			// A comment is recognised on its second character by checking prevChar, which is why
			// startComment removes the '/' already stored.
			if(!comment && isCommentStart(ch)) {
				comment = true;
				tokenizer.startComment();
			} else if(comment && isCommentEnd(ch)) {
				comment = false;
				tokenizer.endComment();
			} else {
				if(justFlippedAQuote)
					justFlippedAQuote = false;
				if(comment) {
					tokenizer.nextComment(ch);
				} else if(ch == Ason.CMA_CHT) {
					tokenizer.nextComma();
					justFacedAComma = comma;
				} else if(ch == Ason.SEP_CHT) {
					tokenizer.nextSemiColon();
					justFacedAComma = semicolon;
				} else if(ch == Ason.OPEN_CHAIN_BRKT) {
					openBraket(JsonObjectType.OBJ);
				} else if(ch == Ason.CLOSE_CHAIN_BRKT) {
					// Unless lenient is set, a separator directly before } or a comma directly
					// before ], as in [1,], is rejected.
					if(!lenient && justFacedAComma == semicolon)
						throw new IllegalArgumentException("Invalid json!");
					closeBraket(JsonObjectType.OBJ);
				} else if(ch == Ason.OPEN_BLOCK_BRKT) {
					openBraket(JsonObjectType.ARR);
				} else if(ch == Ason.CLOSE_BLOCK_BRKT) {
					if(!lenient && justFacedAComma == comma)
						throw new IllegalArgumentException("Invalid json!");
					closeBraket(JsonObjectType.ARR);
				} else if(ch == Ason.CR_CHT || ch == Ason.EOL_CHT || ch == ' ' || ch == '\t') {
					tokenizer.nextVoid(ch, true);
				} else {
					if(justFacedAComma != def)
						justFacedAComma = def;
					tokenizer.nextVoid(ch, false);
				}
			}
		} else {
			if(justFacedAComma != def)
				justFacedAComma = def;
			tokenizer.next(ch);
		}
		// prevChar always holds the previous character for the two-character comment checks.
		prevChar = ch;
		// An escape character counts only if it is not itself escaped: with two escape characters
		// before a quote, the second one clears escaped, so the quote still toggles string mode.
		escaped = ch == Ason.ESC_CHT && !escaped;
	}
	void closeBraket(JsonObjectType type) {
		if(NullCheck.isNullOrEmpty(stack))
			throw new IllegalArgumentException("Invalid json!"); // unbalanced
		justFacedAComma = def;
		JsonTokenizer start = stack.pollLast();
		// The popped tokenizer must match the bracket type, so [1} throws.
		if(start.type != type)
			throw new IllegalArgumentException("Invalid json!"); // unbalanced
		tokenizer.objClose();
		// When no parent remains, nothing is attached and the tokenizer field keeps the closed
		// container.
		if(stack.size() > 0) {
			tokenizer = stack.peekLast();
			tokenizer.next(start, ref);
		}
	}
	void openBraket(JsonObjectType type) {
		if(justFacedAComma != def)
			justFacedAComma = def;

		tokenizer = new JsonTokenizer(type);
		stack.add(tokenizer);
		if(root == null)
			root = tokenizer;
	}
}
