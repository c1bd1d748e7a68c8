/*
 * Works on boolean expressions whose operands are names joined by & and |, with parentheses. It
 * checks that brackets balance, deletes one operand together with one adjacent operator, and
 * evaluates an expression to a set of Long ids. Evaluation looks up each name in a map and
 * combines the sets, intersecting for & and uniting for |. It runs strictly left to right with no
 * precedence between & and |, and recurses into each parenthesised group.
 */
package kd.mpscmm.msbd.datacontrol.business.untils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionUtils {

	/**
	 * Only counts parentheses and ignores other characters, so "(a&" fails at the end and "a)("
	 * fails at the first ')' with nothing open.
	 */
	public static boolean validateExpression(String str) {
		Stack<Character> stack = new Stack<>();
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch == '(') {
				stack.push(ch);
			} else if (ch == ')') {
				if (stack.isEmpty()) {
					return false;
				}
				stack.pop();
			}
		}
		return stack.isEmpty();
	}

	public static String removeString(String strRemove, String str) {
		strRemove = strRemove.replaceAll("\\s+", "");
		// The lookarounds match str only as a whole operand: the character before must be &, | or
		// ( or the start, and the character after must be &, | or ) or the end, so removing "a"
		// from "ab|a" hits the second "a".
		Matcher matcher = Pattern.compile("(?<![^&|(])" + Pattern.quote(str) + "(?![^&|)])").matcher(strRemove);
		int index = matcher.find() ? matcher.start() : -1;
		if (index == -1) {
			return strRemove;
		}

		char beforeOp = index > 0 ? strRemove.charAt(index - 1) : ' ';
		char afterOp = index + str.length() < strRemove.length() ? strRemove.charAt(index + str.length()) : ' ';

		// A lone operand in brackets such as "(b)" is left unchanged.
		if (beforeOp == '(' && afterOp == ')') {
			return strRemove;
		}
		if (!isLogic(beforeOp) && !isLogic(afterOp)) {
			return strRemove.substring(0, index) + strRemove.substring(index + str.length());
		}
		if (isLogic(beforeOp) && isLogic(afterOp)) {
			if (beforeOp == afterOp) {
				return strRemove.substring(0, index - 1) + strRemove.substring(index + str.length());
			}
			// With mixed operators the & side goes with the operand: removing b from "a&b|c" drops
			// the '&' before it, and from "a|b&c" drops the '&' after it, both giving "a|c".
			if (beforeOp == '&' || afterOp == '|') {
				return strRemove.substring(0, index - 1) + strRemove.substring(index + str.length());
			}
			return strRemove.substring(0, index) + strRemove.substring(index + str.length() + 1);
		}

		if (isLogic(beforeOp) && isLogic(afterOp)) {
			return strRemove;
		}
		// Exactly one side is an operator, and that one is removed with the operand, e.g. removing
		// b from "b&c" gives "c".
		return strRemove.substring(0, isLogic(beforeOp) ? index - 1 : index)
				+ strRemove.substring(index + str.length() + (isLogic(afterOp) ? 1 : 0));
	}

	public static Set<Long> evaluateExpression(String expression, Map<String, Set<Long>> dataSetMap) {

		Stack<Set<Long>> stack = new Stack<>();
		Stack<Character> ops = new Stack<>();

		for (int i = 0; i < expression.length(); i++) {

			char c = expression.charAt(i);

			// Scans forward to the matching ')' with a depth counter, leaving i on it, and
			// evaluates the text between as a single operand.
			if (c == '(') {
				int j = i;
				int cnt = 0;
				while (i < expression.length()) {
					if (expression.charAt(i) == '(') {
						cnt += 1;
					}
					if (expression.charAt(i) == ')') {
						cnt -= 1;
					}
					if (cnt == 0) {
						break;
					}
					i++;
				}
				Set<Long> set = evaluateExpression(expression.substring(j + 1, i), dataSetMap);
				stack.push(set);
			} else if (isLogic(c) || c == ' ') {

				if (isLogic(c)) {
					ops.push(c);
				} else if (c != ' ') {
					throw new IllegalArgumentException("Invalid character: " + c);
				}

			} else {
				// A name runs until the next & or | or the end; spaces inside it are dropped, and
				// a name missing from the map yields an empty set.
				StringBuilder dataSetName = new StringBuilder();
				dataSetName.append(c);
				while (i + 1 < expression.length() && !isLogic(expression.charAt(i + 1))) {
					if (expression.charAt(i + 1) == ' ') {
						i++;
					} else {
						i++;
						dataSetName.append(expression.charAt(i));
					}

				}
				Set<Long> set = dataSetMap.getOrDefault(dataSetName.toString(), new HashSet<>(4));
				stack.push(set);
			}

			// Folds as soon as two operands and an operator are pending, so "a|b&c" means (a|b)&c.
			// With a={1,2}, b={2}, c={3}, a|b gives {1,2} and then &c gives an empty set.
			if (stack.size() >= 2 && !ops.isEmpty()) {
				Set<Long> set2 = stack.pop();
				Set<Long> set1 = stack.pop();
				char op = ops.pop();
				Set<Long> result = calculate(set1, set2, op);
				stack.push(result);
			}

		}

		// Anything other than one result with no leftover operator, such as "a&" or "", is
		// rejected.
		if (stack.size() == 1 && ops.isEmpty()) {
			return stack.pop();
		} else {
			throw new IllegalArgumentException("Invalid expression: " + expression);
		}
	}

	/**
	 * Builds a new set, so the sets taken from the map are not modified.
	 */
	private static Set<Long> calculate(Set<Long> set1, Set<Long> set2, char op) {
		Set<Long> result = new HashSet<>();
		if (op == '&') {
			result.addAll(set1);
			result.retainAll(set2);
		} else if (op == '|') {
			result.addAll(set1);
			result.addAll(set2);
		} else {
			throw new IllegalArgumentException("Invalid operator: " + op);
		}
		return result;
	}

	private static boolean isLogic(char c) {
		return c == '&' || c == '|';
	}
}
