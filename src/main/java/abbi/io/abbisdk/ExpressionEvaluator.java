package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds an AST from the RPN token list, evaluates it to an integer and treats any value above
 * zero as true.
 */
public class ExpressionEvaluator {
	/**
	 * The map of operators used by the evaluator.
	 */
	public static Map<String, OperatorRegistry.Operator> operators = OperatorRegistry.getOperators();

	/**
	 * Returns the map of functions used by the evaluator.
	 */
	public static Map<String, FunctionDef> getFunctions() {
		return functions;
	}
	public static final Map<String, FunctionDef> functions = FunctionRegistry.getFunctions();

	public static final Map<String, Integer> constants = ConstantRegistry.getConstants();

	/* The actual AST tree - each node represents either a token or a subtree */
	public static abstract class Node {
		/* Child nodes for the operator  */
		public Node first;
		public Node second;
		/* The token this node represents */
		public String token;

		public Node(String token, Node first, Node second) {
			this.token = token;
			this.first = first;
			this.second = second;
		}

		public Node(String token) {
			this.token = token;
		}

		public Node() {
		}

		public String getToken() {
			return token;
		}

		public Node getFirst() {
			return first;
		}

		public Node getSecond() {
			return second;
		}

		/**
		 * Each node type defines its own eval; operator nodes read their children's tokens or
		 * results.
		 */
		public abstract Integer eval();
	}

	/**
	 * Special marker node for parentheses.
	 */
	public static final Node parenMarker = new Node() {
		@Override
		public Integer eval() {
			return 0;
		}
	};

	/**
	 * Create an EvalResult by evaluating the given expression.
	 *
	 * @param expressionString
	 * @return EvalResult
	 */
	public EvalResult evaluate(String expressionString) {
		Logger.debug(Logger.Category.SEGMENTATION, "Called with expression-> %s", expressionString);

		String expression = expressionString;
		final List<TraceEntry> trace = new ArrayList<>();
		boolean isChanged = false;

		expressionString = ExpressionPreprocessor.preprocess(expressionString);

		// Throws ParseException before any node is built if the token list fails validation.
		List<String> rpn = toPostfix(expressionString);

		/* Initialize the stack. */
		Stack<Node> stack = new Stack<>();

		/* Process the supplied RPN expression. */
		for (String token : rpn) {
			/* If the token is an operator, pop its parameters off the stack and push a node that evaluates it. */
			if (operators.containsKey(token)) {

				// The first pop is the right operand and the second is the left; for "5 - 3", right
				// holds "3" and left holds "5".
				final Node right = stack.pop();
				final Node left = stack.pop();

				stack.push(new Node(token, right, left) {

					@Override
					public Integer eval() {
						if (getToken() != null && getFirst() != null && getSecond() != null) {
							Node operand2 = getFirst();
							Node operand1 = getSecond();
							Integer evaluate;
							String numstr1;
							String numstr2;

							// A leaf passes its raw token, such as a quoted string or a variable
							// name, so the operator sees the text; a subtree is evaluated and
							// passed as its decimal string.
							if (operand1.getFirst() == null && operand1.getSecond() == null && operand1.getToken() != null) {
								numstr1 = operand1.getToken();
							} else {
								numstr1 = operand1.eval().toString();
							}

							if (operand2.getFirst() == null && operand2.getSecond() == null && operand2.getToken() != null) {
								numstr2 = operand2.getToken();
							} else {
								numstr2 = operand2.eval().toString();
							}

							// If the token is a binary operator
							OperatorRegistry.Operator operator = operators.get(getToken());

							if (operator != null && numstr1 != null && numstr2 != null) {
								// apply receives the left operand's string first, then the
								// right's.
								evaluate = operator.apply(numstr1, numstr2);

								// Logical operators on plain 0/1 operands are not traced
								if (("&&".equals(getToken()) || "||".equals(getToken())) && isZeroOrOne(numstr2) && isZeroOrOne(numstr1))
									return evaluate;

								// Any positive result counts as true; zero and negatives are
								// false.
								boolean result = evaluate > 0;

								String expression = String.format("%s %s %s", numstr1, getToken(), numstr2);

								trace.add(new TraceEntry(expression, result));

								return evaluate;
							} else
								return 0;
						} else
							return 0;
					}

				});
			} else if (constants.containsKey(token)) {
				// The constant's integer value becomes the node token, so eval parses it back.
				stack.push(new Node(constants.get(token).toString()) {
					@Override
					public Integer eval() {
						return getToken() != null ? Integer.parseInt(getToken()) : 0;
					}
				});
			}
			/* If the token is a function token, pop all the parameters, and the function itself, then push the result. */
			else if (functions.containsKey(token.toUpperCase(Locale.ROOT))) {
				// Pop the function and push the result
				FunctionDef function = functions.get(token.toUpperCase(Locale.ROOT));

				if (function != null) {
					// Capacity hint only; the loop below decides how many arguments are taken.
					final List<Node> parameters = new ArrayList<>(function.hasVariableParameters() ? 0 : function.getParameterCount());

					// Pop the parameters
					while (!stack.isEmpty() && stack.peek() != parenMarker) {
						// Inserting at index 0 restores left-to-right argument order from the
						// stack.
						parameters.add(0, stack.pop());
					}
					// Remove the parenthesis marker
					if (stack.peek() == parenMarker) {
						stack.pop();
					}

					// Push the result on the function
					Node result = function.apply(parameters);

					stack.push(result);

					// Evaluated at once so the call can be traced and, if needed, written back
					// into the expression.
					boolean functionResult = result.eval() > 0;

					// Arguments are joined with "," and no spaces, so the rebuilt call only
					// matches text written in that exact form.
					StringBuilder sb = new StringBuilder(parameters.size() > 0 ? parameters.get(0).getToken() : "");

					if (parameters.size() > 1) {
						for (int i = 1; i < parameters.size(); i++) {
							sb.append(",").append(parameters.get(i).getToken());
						}
					}
					String functionCall = String.format("%s(%s)", token, sb);
					trace.add(new TraceEntry(functionCall, functionResult));

					// Replace the call in the original expression with its result
					if (function.shouldPersistResult(functionResult)) {
						try {
							// Presence is checked in the preprocessed string, but the replacement
							// goes into the original text, which is returned as the result
							// expression. With a true result, "F(x)" becomes "TRUE".
							if (expressionString.contains(functionCall)) {
								expression = expression.replace(functionCall, Boolean.toString(functionResult).toUpperCase());
								isChanged = true;
							}
						} catch (Exception e) {
							Logger.error("failed to modify expression" + e);
						}
					}
				}
			} else {
				/* Its a value or variable */
				final Node leaf = ("(".equals(token)) ? parenMarker : new Node(token) {
					@Override
					public Integer eval() {

						Integer eval = 0;

						if (getToken() != null) {
							Integer value = 0;
							if (isNumber(getToken())) {
								try {
									// isNumber also accepts forms such as "1.5" or "1e3"; parseInt
									// rejects those, so such leaves evaluate to 0.
									value = Integer.parseInt(getToken());
								} catch (Exception e) {
									return eval;
								}

							} else {
								// Equal strings give equal hash codes, so comparing two literals
								// compares their text.
								value = getToken().hashCode(); /* Literal string. */
							}

							return value;
						} else
							return eval;
					}

				};

				stack.push(leaf);
			}
		}

		// validateRpn guarantees exactly one value is left on the stack here.
		int eval = stack.pop().eval();

		logEvaluation(expressionString, trace, eval);
		// The expression is "" unless a function result was written back into it.
		return new EvalResult(eval > 0, !isChanged ? "" : expression, isChanged);
	}

	// Debug Log Utils
	public final void logEvaluation(String expressionString, List<TraceEntry> trace, int result) {

		String finalExpression = expressionString;
		for (TraceEntry traceEntry : trace) {
			String expression = traceEntry.expression;
			boolean value = traceEntry.result;
			String replacement = value ? "TRUE" : "FALSE";
			// Both arguments are quoted so regex metacharacters in the expression are taken
			// literally.
			finalExpression = finalExpression.replaceFirst(Pattern.quote(expression), Matcher.quoteReplacement(replacement));
		}

		Logger.debug(Logger.Category.SEGMENTATION, "Expression before eval: %s", expressionString);
		Logger.debug(Logger.Category.SEGMENTATION, "Expression after eval (results): %s", finalExpression);
		Logger.debug(Logger.Category.SEGMENTATION, "Expression after eval final result: -  %s - %s", result > 0, result > 0 ? "✅" : "❌");
	}

	/* A traced sub-expression and its result */
	public class TraceEntry {
		public final String expression;
		public final boolean result;

		public TraceEntry(String expression, boolean result) {
			this.expression = expression;
			this.result = result;
		}
	}

	/* Scans the provided expression, making sure that all operators, variables, etc. are at least valid, throws a ParseException if an issue is encountered.  */
	public final void validateRpn(List<String> rpn) {
		Stack<Integer> stack = new Stack<>();
		// Initialize the stack with the scope
		stack.push(0);

		for (String token : rpn) {
			// If the token is a binary operator remove the parameters
			if (operators.containsKey(token)) {
				int operators = stack.peek();

				if (operators < 2) {
					throw new ParseException("Missing parameter(s) for operator " + token);
				}

				// A binary operator takes two values and leaves one, a net change of -1.
				stack.set(stack.size() - 1, stack.peek() - 1);
				continue;
			} else if (constants.containsKey(token)) {
				stack.set(stack.size() - 1, stack.peek() + 1);
				continue;
			}

			// If the token is a function, pop its parameter scope and count it as one value
			if (functions.containsKey(token.toUpperCase(Locale.ROOT))) {
				FunctionDef function = functions.get(token.toUpperCase(Locale.ROOT));
				// The function closes its scope; the values counted there are its arguments.
				int paramCount = stack.pop();

				if (function != null && !function.hasVariableParameters() && paramCount != function.getParameterCount()) {
					throw new ParseException("Function " + token + " expected " + function.getParameterCount() + " parameters, got " + paramCount);
				}

				// Reached when a function had no "(" scope of its own to pop.
				if (stack.size() <= 0) {
					throw new ParseException("Too many function calls, maximum scope exceeded");
				}
				stack.set(stack.size() - 1, stack.peek() + 1);
			} else if ("(".equals(token)) {
				// Open a new parameter scope for the function call
				stack.push(0);
			} else {
				stack.set(stack.size() - 1, stack.peek() + 1);
			}
		}

		// A valid expression ends with one scope that holds exactly one value.
		if (stack.size() > 1) {
			throw new ParseException("Too many unhandled function parameter lists");
		} else if (stack.peek() > 1) {
			throw new ParseException("Too many numbers or variables");
		} else if (stack.peek() < 1) {
			throw new ParseException("Empty expression");
		}
	}

	// Converts the expression to RPN and validates it
	public final List<String> toPostfix(final String infix) {
		List<String> rpn = infixToTokens(infix);

		validateRpn(rpn);

		return rpn;
	}

	public final boolean isZeroOrOne(String token) {
		return ("0".equals(token) || "1".equals(token));
	}

	/**
	 * Checks whether the token consists only of digits, signs, dots and exponent markers.
	 *
	 * @return A boolean indicating if the String is a number.
	 */
	public final boolean isNumber(final String st) {

		/* A lone sign is not a number. */
		if (st.charAt(0) == '-' && st.length() == 1) {
			return false;
		}
		if (st.charAt(0) == '+' && st.length() == 1) {
			return false;
		}
		if (st.charAt(0) == 'e' || st.charAt(0) == 'E') {
			return false;
		}

		for (char ch : st.toCharArray()) {
			if (!Character.isDigit(ch) && ch != '-' && ch != '.' && ch != 'e' && ch != 'E' && ch != '+') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits an expression into tokens one at a time and remembers the previous token, which
	 * decides whether '-' is a sign.
	 */
	public static class Tokenizer implements Iterator<String> {
		/**
		 * Actual position in expression string.
		 */
		public int position = 0;
		/**
		 * The original input expressionString.
		 */
		public final String input;
		/**
		 * The previous token or `null` if none.
		 */
		public String previousToken;

		public Tokenizer(String inputString) {
			// Trimming means interior whitespace is always followed by a non-space character, so
			// the skip loop below stays in range.
			this.input = inputString.trim();
		}

		public int getPosition() {
			return position;
		}

		@Override
		public boolean hasNext() {
			return (position < input.length());
		}

		/**
		 * Get the char at the next position.
		 *
		 * @return The char at pos+1, or 0 if pos is the last position.
		 */
		public final char peekNextChar() {
			return (position < (input.length() - 1)) ? input.charAt(position + 1) : (char) 0;
		}

		@Override
		public String next() {
			StringBuilder token = new StringBuilder();

			if (this.position < this.input.length()) {
				char firstChar = this.input.charAt(this.position);

				// Skip over whitespace
				while (Character.isWhitespace(firstChar) && this.position < this.input.length()) {
					firstChar = this.input.charAt(++this.position);
				}

				// The token keeps both quotes; if the closing quote is missing, the token runs to
				// the end of the input.
				if (firstChar == '\'') { // Quoted strings
					token.append(firstChar);
					this.position++;
					do {

						if (this.position >= this.input.length()) {
							break;
						}
						char ch = this.input.charAt(this.position);
						token.append(this.input.charAt(this.position++));
						if (ch == '\'') {
							break;
						}
					} while (true);
				} else if (firstChar == '[') {
					token.append(firstChar);
					this.position++;
					do {
						if (this.position >= this.input.length()) {
							break;
						}
						char ch = this.input.charAt(this.position);
						token.append(this.input.charAt(this.position++));
						if (ch == ']') {
							break;
						}
					} while (true);
				} else if (Character.isDigit(firstChar)) { // Numeric values
					// Letters are taken as well, so "12ab" is one token; a sign is taken only
					// right after e/E, as in "1e-5".
					while ((Character.isDigit(firstChar)
							|| Character.isLetter(firstChar)
							|| firstChar == '.'
							|| firstChar == 'e'
							|| firstChar == 'E'
							|| (firstChar == '-') && token.length() > 0 && ('e' == (token.charAt(token.length() - 1)) || 'E' == (token.charAt(token.length() - 1)))
							|| (firstChar == '+') && token.length() > 0 && ('e' == (token.charAt(token.length() - 1)) || 'E' == (token.charAt(token.length() - 1)))) && (this.position < this.input.length())) {
						token.append(this.input.charAt(this.position++));
						firstChar = this.position == this.input.length() ? (char) 0 : this.input.charAt(this.position); // Get the next character
					}
				} else if (firstChar == '-' && Character.isDigit(peekNextChar()) && ("(".equals(previousToken) || ",".equals(previousToken) || previousToken == null || operators.containsKey(previousToken))) {
					token.append('-');
					this.position++;
					token.append(next());
				} else if (Character.isLetter(firstChar) || (firstChar == '_') || (firstChar == '@') || (firstChar == '.')) { // Labels or variables
					while ((Character.isLetter(firstChar)
							|| Character.isDigit(firstChar)
							|| (firstChar == '_')
							|| (firstChar == '@')
							|| (firstChar == '.')) && (this.position < this.input.length())) {
						token.append(this.input.charAt(this.position++));
						firstChar = this.position == this.input.length() ? (char) 0 : this.input.charAt(this.position); // Get the next character
					}
				} else if (firstChar == '!' && this.input.charAt(this.position + 1) != '=') {
					boolean isFunction = false;

					for (String function : getFunctions().keySet()) {
						if (this.input.length() > (this.position + function.length())) {
							if (this.input.substring(this.position, this.position + function.length()).equals(function)) {
								token.append(function);
								this.position += function.length();
								isFunction = true;
							}
						}
					}
					if (!isFunction) {
						token.append("NOT");
						this.position++;
					}
				} else if (firstChar == '(' || firstChar == ')' || firstChar == ',') { // Parentheses, commas
					token.append(firstChar);
					this.position++;
				} else { // Operators or other
					// Collects a run of symbols but stops before a '-', so "*-2" splits into "*"
					// and then "-2" is read as a number.
					while (!Character.isLetter(firstChar)
							&& !Character.isDigit(firstChar)
							&& (firstChar != '_')
							&& !Character.isWhitespace(firstChar)
							&& (firstChar != '(')
							&& (firstChar != ')')
							&& (firstChar != ',')
							&& (this.position < this.input.length())) {
						token.append(this.input.charAt(this.position));
						firstChar = (++this.position == this.input.length()) ? (char) 0 : this.input.charAt(this.position); // Get the next character

						if (firstChar == '-')
							break;
					}
					// The reported position is 1-based.
					if (!operators.containsKey(token.toString()))
						throw new ParseException("Unknown operator '" + token + "' at position " + (this.position - token.length() + 1));
				}
				// Update the previous token with the current one
				previousToken = token.toString();
			} else {
				// No more tokens
				previousToken = null;
			}
			return previousToken;
		}

		/**
		 * Reads raw text up to, but not including, ')', so the ')' is then tokenized as usual.
		 */
		public String readUntilCloseParen() {
			StringBuilder token = new StringBuilder();
			while (this.position < this.input.length() && this.input.charAt(this.position) != ')') {
				token.append(this.input.charAt(this.position++));
			}
			// Update the previous token with the current one
			previousToken = token.toString();
			return previousToken;
		}

		@Override
		public void remove() {
			throw new ParseException("remove() not supported");
		}
	}

	/**
	 * Convert the input expressionString to an RPN token list, using the Shunting-yard algorithm.
	 *
	 * @param inputString The input expressionString.
	 * @return The expressionString, translated into RPN and split into a list of tokens.
	 */
	public final List<String> infixToTokens(String inputString) {
		final List<String> output = new ArrayList<>();
		Tokenizer tokenizer = new Tokenizer(inputString);

		/* The stack does not need reversing. */
		Stack<String> stack = new Stack<>();

		boolean openedQuote = false;

		/* The previously-read token. */
		String previousToken = null;
		/* The name of the function that is being processed, for error reporting. */
		String functionName = null;

		/* While end of expressionString not reached. */
		while (tokenizer.hasNext()) {
			/* Read one token from the input stream. */
			String token = tokenizer.next();

			if (token == null)
				continue;

			/* Quoted strings */
			if (token.startsWith("'") && token.endsWith("'") || (token.startsWith("[") && token.endsWith("]"))) {
				output.add(token);
			}
			/* If the token is a number or a constant add it to the output queue. */
			else if (isNumber(token) || constants.containsKey(token)) {
				output.add(token);
			} else if (functions.containsKey(token.toUpperCase(Locale.ROOT))) { // If the token is a known function.
				/* If the token is a function, push it on the stack */
				stack.push(token);
				functionName = token;
			} else if (Character.isLetter(token.charAt(0)) || Character.isDigit(token.charAt(0))) { // If the token is a label or variable
				stack.push(token);
			} else if (",".equals(token)) { // If the token is a function argument separator (e.g., a comma):
				if (previousToken != null && operators.containsKey(previousToken)) {
					throw new ParseException("Missing parameter(s) for operator " + previousToken + " at character position " + (tokenizer.getPosition() - 1 - previousToken.length()));
				}
				while (!stack.isEmpty() && !"(".equals(stack.peek())) {
					/*
					 * Until the topmost element of the stack is a left parenthesis, pop the
					 * operator on the top of the stack to the output queue.
					 */
					output.add(stack.pop());
				}
				if (stack.isEmpty()) {
					/*
					 * If no left parentheses are encountered, either the separator was misplaced or parentheses were mismatched.
					 */
					throw new ParseException("Parse error for function '" + functionName + "'");
				}
			} else if (operators.containsKey(token)) {
				/*
				 * Ensure only correct commas are in the expressionString
				 */
				if (",".equals(previousToken) || "(".equals(previousToken)) {
					throw new ParseException("Missing parameter(s) for operator " + token + " at character position " + (tokenizer.getPosition() - token.length()));
				}

				/* If the token is an operator, op1, then: */
				OperatorRegistry.Operator op1 = operators.get(token);
				/* While there is an operator token, op2, at the top of the stack op1 is left-associative ? op1's precedence is less than or equal to that of op2 : op1's precedence is less than that of op2 */
				boolean empty = stack.isEmpty();
				while (true) {
					final String op2 = empty ? null : stack.peek();
					// Pops while the stacked operator binds tighter, or equally for
					// left-associative op1; for "a - b - c" the first "-" is output before the
					// second is pushed.
					if (op2 == null || !operators.containsKey(op2) || !((op1.isLeftAssociative() && op1.getPrecedence() <= operators.get(op2).getPrecedence()) || op1.getPrecedence() < operators.get(op2).getPrecedence())) {
						break;
					}
					/* ...pop op2 off the stack, onto the output queue; */
					output.add(stack.pop());
					empty = stack.isEmpty();
				}
				/* push op1 onto the stack. */
				stack.push(token);
			} else { // Else if the token is a parenthesis:
				if ("'".equals(token)) { // Single quoted strings
					if (openedQuote) {
						output.add(stack.pop());
						openedQuote = false;
					} else {
						openedQuote = true;
					}
				} else if ("(".equals(token)) {
					if (previousToken != null) {
						// A number directly followed by "(" has no operator between them.
						if (isNumber(previousToken)) {
							throw new ParseException("Missing operator at character position " + tokenizer.getPosition());
						}
						/*
						 * If the previous token is a function, the parenthesis is also written to the output, marking where its parameters start.
						 */
						if (functions.containsKey(previousToken.toUpperCase(Locale.ROOT))) {
							// Written to the output as the start of the function's arguments;
							// evaluate turns it into the marker and validateRpn opens a scope for
							// it.
							output.add(token);
							FunctionDef func = functions.get(previousToken.toUpperCase(Locale.ROOT));
							if (func != null && func.takesRawArgument()) {
								// Functions that take a raw argument get everything up to ')' as
								// one token, unparsed.
								output.add(tokenizer.readUntilCloseParen());
							}
						}
					}
					stack.push(token);
				} else if (")".equals(token)) {
					/*
					 * If the token is a right parenthesis:
					 */
					if (previousToken != null) {
						/*
						 * Ensure only correct commas are in the expressionString
						 */

						if (operators.containsKey(previousToken)) {
							throw new ParseException("Missing parameter(s) for operator " + previousToken + " at character position " + (tokenizer.getPosition() - 1 - previousToken.length()));
						}
					}
					/*
					 * Until the token at the top of the stack is a left parenthesis, pop operators off the stack onto the output queue.
					 */
					while (!stack.isEmpty() && !"(".equals(stack.peek())) {
						output.add(stack.pop());
					}
					/* Pop the left parenthesis from the stack, *but not onto the output queue*. */
					if (stack.isEmpty()) {
						/*
						 * If the stack runs out without finding a left parenthesis, then there are mismatched parentheses.
						 */
						throw new ParseException("Mismatched parentheses");
					}
					stack.pop();
					/*
					 * If the token at the top of the stack is a function token, pop it and onto the output queue.
					 */

					String functionString = stack.isEmpty() ? null : stack.peek().toUpperCase(Locale.ROOT);

					// A function name right below the matching "(" completes the call in RPN.
					if (!stack.isEmpty()) {
						if (functions.containsKey(functionString)) {
							output.add(stack.pop());
						}
					}

				}
			}
			/* Save the previous token */
			previousToken = token;
		}
		/*
		 * While there are operators on the stack, pop them to the output queue
		 */
		while (!stack.isEmpty()) {
			final String element = stack.pop();
			// Any parenthesis or quote still stacked means it was never closed.
			if ("(".equals(element) || ")".equals(element) || "'".equals(element)) {
				throw new ParseException("Mismatched parentheses");
			}
			if (!operators.containsKey(element)) {
				throw new ParseException("Unknown operator or function: " + element);
			}
			output.add(element);
		}
		return output;
	}

	/**
	 * value is mutable; expression and changed are fixed once evaluated.
	 */
	public static class EvalResult {
		public boolean value;
		public final String expression;
		public final boolean changed;

		// Constructor to initialize the fields
		public EvalResult(boolean value, String expression, boolean changed) {
			this.value = value;
			this.expression = expression;
			this.changed = changed;
		}

		// Getter for the expression field
		public String getExpression() {
			return expression;
		}

		// Setter for the value field
		public void setValue(boolean value) {
			this.value = value;
		}

		// Getter for the value field
		public boolean getValue() {
			return value;
		}

		// Getter for the changed field
		public boolean isChanged() {
			return changed;
		}
	}

	public static class ParseException extends RuntimeException {
		public ParseException(String message) {
			super(message);
		}
	}
}
