// Stand-in for the host platform: a small Excel-like formula parser and evaluator.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.function.BOSUDFunction;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Literal;
import kd.bos.formula.excel.Paren;
import kd.bos.formula.excel.UnaryExpr;

/**
 * Grammar: numbers, 'text' and "text" (a doubled quote stands for one), TRUE/FALSE, names with dots,
 * calls name(a,b), parentheses, unary - + not, and the binary operators * / + - & = <> != < <= > >=
 * and, or (lowest). Numbers are BigDecimal; null counts as 0 in arithmetic.
 */
public class FormulaEngine {
    private static final Set<String> BUILT_INS = Set.of("IF", "AND", "OR", "NOT", "ABS", "ROUND");
    private static final Set<String> TWO_CHAR_OPS = Set.of("<=", ">=", "<>", "!=");
    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "true", "false", "null", "in", "like", "is");

    public static boolean isBuiltIn(String name) {
        return BUILT_INS.contains(name.toUpperCase());
    }

    /** The distinct variable names in the text, in order; function names and keywords are left out. */
    public static String[] extractVariables(String formula) {
        List<Token> tokens = tokenize(formula, true);
        Set<String> vars = new LinkedHashSet<>();
        for (int i = 0; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            boolean call = i + 1 < tokens.size() && "(".equals(tokens.get(i + 1).text);
            if (t.kind == 'i' && !call && !KEYWORDS.contains(t.text.toLowerCase())) {
                vars.add(t.text);
            }
        }
        return vars.toArray(new String[0]);
    }

    public static Expr parseFormula(String formula) {
        Parser p = new Parser(tokenize(formula, false));
        Expr e = p.or();
        if (p.peek().kind != 'e') {
            throw new IllegalArgumentException("unexpected '" + p.peek().text + "' in formula: " + formula);
        }
        return e;
    }

    public static Object execExcelFormula(Expr expr, Map<String, Object> vars, BOSUDFunction[] funcs) {
        return eval(expr, vars, funcs);
    }

    // ---------------------------------------------------------------- tokens

    private static final class Token {
        final char kind; // n number, s string, i name, o operator, e end
        final String text;
        final Object value;

        Token(char kind, String text, Object value) {
            this.kind = kind;
            this.text = text;
            this.value = value;
        }
    }

    private static List<Token> tokenize(String s, boolean lenient) {
        List<Token> out = new ArrayList<>();
        int i = 0;
        int n = s == null ? 0 : s.length();
        while (i < n) {
            char c = s.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                while (i < n && Character.isDigit(s.charAt(i))) {
                    i++;
                }
                if (i < n && s.charAt(i) == '.') {
                    i++;
                    while (i < n && Character.isDigit(s.charAt(i))) {
                        i++;
                    }
                }
                String text = s.substring(start, i);
                out.add(new Token('n', text, new BigDecimal(text)));
            } else if (c == '\'' || c == '"') {
                StringBuilder v = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        if (!lenient) {
                            throw new IllegalArgumentException("unterminated text in formula: " + s);
                        }
                        break;
                    }
                    char d = s.charAt(i++);
                    if (d == c) {
                        if (i < n && s.charAt(i) == c) {
                            v.append(c);
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        v.append(d);
                    }
                }
                out.add(new Token('s', s.substring(start, i), v.toString()));
            } else if (Character.isLetter(c) || c == '_') {
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) {
                    i++;
                }
                out.add(new Token('i', s.substring(start, i), null));
            } else if (i + 1 < n && TWO_CHAR_OPS.contains(s.substring(i, i + 2))) {
                i += 2;
                out.add(new Token('o', s.substring(start, i), null));
            } else if ("+-*/&=<>(),".indexOf(c) >= 0) {
                i++;
                out.add(new Token('o', String.valueOf(c), null));
            } else if (lenient) {
                i++;
            } else {
                throw new IllegalArgumentException("unexpected '" + c + "' in formula: " + s);
            }
        }
        out.add(new Token('e', "<end>", null));
        return out;
    }

    // ---------------------------------------------------------------- parser

    private static final class Parser {
        private final List<Token> tokens;
        private int pos;

        Parser(List<Token> tokens) {
            this.tokens = tokens;
        }

        Token peek() {
            return tokens.get(pos);
        }

        /** Consumes the next token if it is one of ops (names compared ignoring case) and returns its text. */
        String take(String... ops) {
            Token t = peek();
            if (t.kind == 'o' || t.kind == 'i') {
                for (String op : ops) {
                    if (op.equalsIgnoreCase(t.text)) {
                        pos++;
                        return t.text;
                    }
                }
            }
            return null;
        }

        void expect(String op) {
            if (take(op) == null) {
                throw new IllegalArgumentException("expected '" + op + "' but found '" + peek().text + "'");
            }
        }

        Expr or() {
            Expr e = and();
            for (String op; (op = take("or")) != null; ) {
                e = new BinaryExpr(e, op, and());
            }
            return e;
        }

        Expr and() {
            Expr e = not();
            for (String op; (op = take("and")) != null; ) {
                e = new BinaryExpr(e, op, not());
            }
            return e;
        }

        Expr not() {
            String op = take("not");
            return op != null ? new UnaryExpr(op, not()) : compare();
        }

        Expr compare() {
            Expr e = concat();
            for (String op; (op = take("=", "<>", "!=", "<", "<=", ">", ">=")) != null; ) {
                e = new BinaryExpr(e, op, concat());
            }
            return e;
        }

        Expr concat() {
            Expr e = add();
            for (String op; (op = take("&")) != null; ) {
                e = new BinaryExpr(e, op, add());
            }
            return e;
        }

        Expr add() {
            Expr e = mul();
            for (String op; (op = take("+", "-")) != null; ) {
                e = new BinaryExpr(e, op, mul());
            }
            return e;
        }

        Expr mul() {
            Expr e = unary();
            for (String op; (op = take("*", "/")) != null; ) {
                e = new BinaryExpr(e, op, unary());
            }
            return e;
        }

        Expr unary() {
            String op = take("-", "+");
            return op != null ? new UnaryExpr(op, unary()) : primary();
        }

        Expr primary() {
            Token t = peek();
            pos++;
            if (t.kind == 'n' || t.kind == 's') {
                return new Literal(t.value, t.text);
            }
            if (t.kind == 'i') {
                if (take("(") != null) {
                    List<Expr> params = new ArrayList<>();
                    if (take(")") == null) {
                        do {
                            params.add(or());
                        } while (take(",") != null);
                        expect(")");
                    }
                    return new FunCall(t.text, params.toArray(new Expr[0]));
                }
                if (t.text.equalsIgnoreCase("true") || t.text.equalsIgnoreCase("false")) {
                    return new Literal(Boolean.valueOf(t.text.toLowerCase()), t.text);
                }
                return new CompoundId(t.text);
            }
            if ("(".equals(t.text)) {
                Expr e = or();
                expect(")");
                return new Paren(e);
            }
            throw new IllegalArgumentException("unexpected '" + t.text + "' in formula");
        }
    }

    // ---------------------------------------------------------------- evaluator

    private static Object eval(Expr e, Map<String, Object> vars, BOSUDFunction[] funcs) {
        if (e instanceof Literal) {
            return ((Literal) e).getValueObject();
        }
        if (e instanceof CompoundId) {
            return vars == null ? null : vars.get(e.toString());
        }
        if (e instanceof Paren) {
            return eval(((Paren) e).getExpr(), vars, funcs);
        }
        if (e instanceof UnaryExpr) {
            UnaryExpr u = (UnaryExpr) e;
            Object v = eval(u.getOperand(), vars, funcs);
            switch (u.getOperator().toLowerCase()) {
                case "-":
                    return num(v).negate();
                case "+":
                    return num(v);
                default:
                    return !bool(v);
            }
        }
        if (e instanceof BinaryExpr) {
            return binary((BinaryExpr) e, vars, funcs);
        }
        FunCall fc = (FunCall) e;
        Expr[] ps = fc.getParams();
        String name = fc.getName().toUpperCase();
        if (name.equals("IF")) {
            if (ps.length < 2 || ps.length > 3) {
                throw new IllegalArgumentException("IF takes 2 or 3 arguments");
            }
            if (bool(eval(ps[0], vars, funcs))) {
                return eval(ps[1], vars, funcs);
            }
            return ps.length == 3 ? eval(ps[2], vars, funcs) : Boolean.FALSE;
        }
        Object[] args = new Object[ps.length];
        for (int i = 0; i < ps.length; i++) {
            args[i] = eval(ps[i], vars, funcs);
        }
        if (funcs != null) {
            for (BOSUDFunction f : funcs) {
                if (f.getName().equalsIgnoreCase(fc.getName())) {
                    return f.call(args);
                }
            }
        }
        return builtIn(name, args);
    }

    private static Object binary(BinaryExpr b, Map<String, Object> vars, BOSUDFunction[] funcs) {
        String op = b.getOperator().toLowerCase();
        Object l = eval(b.getLeft(), vars, funcs);
        if (op.equals("and") && !bool(l)) {
            return false;
        }
        if (op.equals("or") && bool(l)) {
            return true;
        }
        Object r = eval(b.getRight(), vars, funcs);
        switch (op) {
            case "and":
            case "or":
                return bool(r);
            case "+":
                return num(l).add(num(r));
            case "-":
                return num(l).subtract(num(r));
            case "*":
                return num(l).multiply(num(r));
            case "/":
                return num(l).divide(num(r), MathContext.DECIMAL128);
            case "&":
                return text(l) + text(r);
            case "=":
                return compare(l, r) == 0;
            case "<>":
            case "!=":
                return compare(l, r) != 0;
            case "<":
                return compare(l, r) < 0;
            case "<=":
                return compare(l, r) <= 0;
            case ">":
                return compare(l, r) > 0;
            default:
                return compare(l, r) >= 0;
        }
    }

    private static Object builtIn(String name, Object[] args) {
        switch (name) {
            case "AND":
                for (Object a : args) {
                    if (!bool(a)) {
                        return false;
                    }
                }
                return true;
            case "OR":
                for (Object a : args) {
                    if (bool(a)) {
                        return true;
                    }
                }
                return false;
            case "NOT":
                return !bool(args[0]);
            case "ABS":
                return num(args[0]).abs();
            case "ROUND":
                return num(args[0]).setScale(args.length > 1 ? num(args[1]).intValue() : 0, RoundingMode.HALF_UP);
            default:
                throw new IllegalArgumentException("unknown function: " + name);
        }
    }

    private static BigDecimal num(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    private static boolean bool(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof String && !isNumeric(v)) {
            return Boolean.parseBoolean(((String) v).trim());
        }
        return num(v).signum() != 0;
    }

    private static String text(Object v) {
        if (v == null) {
            return "";
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v.toString();
    }

    private static boolean isNumeric(Object v) {
        if (v == null || v instanceof Number) {
            return true;
        }
        return v instanceof String && ((String) v).trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object l, Object r) {
        if (l == null && r == null) {
            return 0;
        }
        if ((l instanceof Number || r instanceof Number) && isNumeric(l) && isNumeric(r)) {
            return num(l).compareTo(num(r));
        }
        if (l instanceof Date && r instanceof Date || l instanceof Boolean && r instanceof Boolean) {
            return ((Comparable) l).compareTo(r);
        }
        return text(l).compareTo(text(r));
    }
}
