package TelmeTec;

/**
* Takes an input expression and allows you to move through the tokens, but
* still be able to work on quoted strings and their escapes.
*/

class ExpressionLexer {
    /**
    * See getTokenType(). TOKEN_NONE means no token type is known yet.
    */
    public final static int TOKEN_NONE = -1;
    /**
     * Token types returned by getTokenType.
     */
    public final static int TOKEN_OPERATOR = 1;
    public final static int TOKEN_WORD = 2;
    public final static int TOKEN_STRING = 3;

    /*
    * Values for the internal state machine.
    */
    private final static int STATE_START = 0;
    private final static int STATE_SINGLE_QUOTE = 1;
    private final static int STATE_DOUBLE_QUOTE = 2;
    private final static int STATE_ESCAPE_SINGLE = 3;
    private final static int STATE_ESCAPE_DOUBLE = 4;

    /**
    * The expression to parse.
    */
    private String expression;

    /**
    * The current position in expression where a token will be searched for.
    */
    private int position;

    /**
    * The type of the token last extracted from the expression at position.
    * If nextToken() has never been called, this field will have the value of
    * TOKEN_NONE
    */
    private int tokenType;

    /**
    * Possible settings include:
    * 0 - Use simple lexical analysis.
    * 1 - Quoted strings in single or double quotes are read as one token,
    *     with backslash escapes.
    */
    private int flags = 0;

    /**
    * Constructs the expression parser, and initializes the internal state.
    * @param expression
    */

    public ExpressionLexer(String expression) {
        this(expression, 0);
    }

    /*
    * Constructs the expression parser with the specified flags, and initializes
    * the internal state.
    */
    public ExpressionLexer(String expression, int flags) {
        this.expression = expression;
        this.position = 0;
        this.tokenType = TOKEN_NONE;
        this.flags = flags;
    }

    /**
    * Returns the next token in the expression starting at position. Whitespace
    * between tokens is skipped. A word token is a contiguous series of letters,
    * digits, '.' or '@'; the words true and false are returned as "1" and "0".
    * An operator is a non-letter/number/special character, possibly followed
    * by a second operator character i.e. -.01022 &lt; 0.0 would parse to -, 0.01022, &lt;, 0.0
    *
    * @return returns token and advances position past this token. Throws an
    * EvaluationException on error.
    */
    public String nextToken() throws EvaluationException {
        // A null or empty expression is returned as is, with no type set.
        if(StringUtil.isEmpty(this.expression))
            return this.expression;

        char curChar;
        StringBuffer token = new StringBuffer();
        int internalState = STATE_START;
        this.tokenType = TOKEN_NONE;

        while(this.position < this.expression.length()) {
            curChar = this.expression.charAt(this.position);

            // With quoting on, an opening quote starts a string and the quote itself is not kept.
            if((this.flags & 1) != 0) {
                if(internalState == STATE_START) {
                    if(this.tokenType != TOKEN_NONE && (curChar == '\'' || curChar == '"')) {
                        break;
                    }
                    if(curChar == '\'') {
                        internalState = STATE_SINGLE_QUOTE;
                    }
                    else if(curChar == '"') {
                        internalState = STATE_DOUBLE_QUOTE;
                    }
                }
                else {
                    // A backslash is dropped and the next character is taken literally, so 'a\'b'
                    // yields a'b.
                    if(curChar == '\\' &&
                       internalState != STATE_ESCAPE_SINGLE &&
                       internalState != STATE_ESCAPE_DOUBLE) {
                        /* Escape Character **/
                        if(internalState == STATE_SINGLE_QUOTE) {
                            internalState = STATE_ESCAPE_SINGLE;
                        }
                        else {
                            internalState = STATE_ESCAPE_DOUBLE;
                        }
                        this.position += 1;
                        continue;
                    }
                    else if((internalState == STATE_SINGLE_QUOTE &&
                             curChar == '\'') ||
                            (internalState == STATE_DOUBLE_QUOTE &&
                             curChar == '"')) {
                        /* Found terminating quote **/
                        /* Eat the ending quote and stop. **/
                        this.position += 1;
                        // A closing quote ends the token; an unterminated string runs to the end
                        // of input.
                        if(this.tokenType == TOKEN_NONE) {
                            this.tokenType = TOKEN_STRING;
                        }
                        internalState = STATE_START;
                        break;
                    }
                    else if(internalState == STATE_ESCAPE_SINGLE) {
                        /* Escaped character is taken as is. **/
                        internalState = STATE_SINGLE_QUOTE;
                    }
                    else if(internalState == STATE_ESCAPE_DOUBLE) {
                        /* Escaped character is taken as is. **/
                        internalState = STATE_DOUBLE_QUOTE;
                    }

                    /* Take the character and don't look. **/
                    token.append(curChar);
                    this.position += 1;
                    continue;
                }
            }

            // We only care about the case when we are NOT in the middle of
            // processing a string, as represented by internalState == STATE_START
            if(internalState == STATE_START) {

                // A space ends the token under way; spaces before a token are skipped.
                if(Character.isSpaceChar(curChar)) {
                    if(this.tokenType != TOKEN_NONE) {
                        break;
                    }
                    this.position += 1;
                    continue;
                }
                else if(Character.isDigit(curChar) ||
                        curChar == '.' || curChar == '@') {
                    if(this.tokenType == TOKEN_NONE) {
                        this.tokenType = TOKEN_WORD;
                    }

                    if(this.tokenType == TOKEN_WORD) {
                        // A word opening with '.' gets a leading 0, so .5 becomes 0.5.
                        if(curChar == '.' && token.length() == 0) {
                            token.append('0');
                        }

                        token.append(curChar);
                    }
                    else if(this.tokenType == TOKEN_OPERATOR) {
                        // A digit after an operator ends the operator.
                        break;
                    }
                }
                else if(Character.isLetter(curChar)) {
                    if(this.tokenType == TOKEN_NONE) {
                        this.tokenType = TOKEN_WORD;
                    }

                    /* Followup letter on a word. Can't have special subexpressions **/
                    if(token.length() > 0) {
                        // true and false match only at the start of a word, case-insensitively, so
                        // atrue stays one word.
                        token.append(curChar);
                    }
                    else if(matchWord("true")) {
                        return("1");
                    }
                    else if(matchWord("false")) {
                        return("0");
                    }
                    else {
                        token.append(curChar);
                    }
                }
                else {
                    if(this.tokenType == TOKEN_NONE) {
                        this.tokenType = TOKEN_OPERATOR;
                    }

                    if(this.tokenType == TOKEN_OPERATOR) {
                        boolean used = false;
                        token.append(curChar);
                        switch(curChar) {
                            case '=':
                                used = matchOperator(token, '=');

                                if(!used) {
                                    used = matchOperator(token, '~');
                                }

                                if(!used) {
                                    used = matchOperator(token, '#');
                                }

                                if(!used) {
                                    // '=' alone is an error; it must be ==, =~ or =#.
                                    throw(new EvaluationException(this.position + 1,
                                                                  "Unknown operator."));
                                }
                                break;

                            case '<':
                                used = matchOperator(token, '=');
                                break;

                            case '>':
                                used = matchOperator(token, '=');
                                break;

                            case '!':
                                used = matchOperator(token, '=');
                                break;

                            case '&':
                                used = matchOperator(token, '&');
                                break;

                            case '*':
                                used = matchOperator(token, '*');
                                break;

                            case '|':
                                used = matchOperator(token, '|');
                                break;
                        }

                        // Operators are at most two characters; the token ends after the first, or
                        // after the second if matchOperator took one.
                        this.position += 1;
                        break;
                    }
                    else if(this.tokenType == TOKEN_WORD) {
                        break;
                    }
                }
            }
            // Reached only when a space or an ignored character left the loop running.
            this.position += 1;
        }

        return(token.toString());
    }

    /**
    * Resets the lexer back to start parsing the input expression from the beginning.
    */
    public void reset() {
        // Only position is reset; tokenType keeps the last value until nextToken runs.
        this.position = 0;
    }

    /**
    * the current position in the string where the tokenizer is scanning.
    * @return current position
    */
    public int getPosition() {
        return(this.position);
    }

    /**
    * Returns the type of the last token returned by nextToken().
    *
    * @return the type of the last token returned by nextToken(). This could
    * be TOKEN_NONE if nextToken() has not yet been called (i.e., the token
    * type is not yet known).
    */
    public int getTokenType() {
        return(this.tokenType);
    }

    /**
    * Returns true if the specified match string is found at position. If so,
    * the position is advanced past the match; otherwise position is unchanged.
    *
    * @param match The case-insensitive match string to look for at position.
    *
    * @return returns true if the specified match string is found at position.
    */
    private boolean matchWord(String match) {
        int matchLen = match.length();

        if(this.expression.length() >= this.position + matchLen) {
            String check =
                this.expression.substring(this.position, this.position + matchLen);

            if(check.toLowerCase().equals(match.toLowerCase())) {
                this.position += matchLen;
                return(true);
            }
        }
        return(false);
    }

    /**
    * Matches,  and returns true if the specified character follows the current
    * position of the tokenizer.
    *
    * @param token Buffer of operator characters. If matches, then the
    * 						character is appended to the token.
    * @param followChar the character to look for after the current position
    *
    * @return true if there character matched and was appended to the token
    */
    private boolean matchOperator(StringBuffer token, char followChar) {
        boolean appended = false;

        // Looks one ahead of position, which still points at the first operator character.
        if(this.position + 1 < this.expression.length() &&
           this.expression.charAt(this.position + 1) == followChar) {
            token.append(followChar);
            appended = true;
            this.position += 1;
        }
        return(appended);
    }

    /**
    * Scans expr and prints all tokens found in the string.
    */
    public static void printTokens(String expr) {
        ExpressionLexer lexer = new ExpressionLexer(expr);
        String token;

        try {
            while(true) {
                token = lexer.nextToken();
                // Stops at the first empty token, which is also what end of input returns.
                if(StringUtil.isEmpty(token)) {
                    break;
                }
                System.out.println(token);
            }
        }
        catch(EvaluationException e) {
            System.out.println(StringUtil.getErrorMessage(e));
        }
    }
}
