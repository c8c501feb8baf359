/*
 * Rewrites condition text between a script style (===, !==, &&, ||) and an SQL style (=, <>, and,
 * or), and also accepts English and Chinese operator words. It can also find or replace tokens
 * that start with a given key, escape text for JSON, and check IPv4 and numeric strings.
 * subScriptsCond, subSqls and subWordSign share one walk: they split the text at quote characters,
 * keep quoted literals as they are, and pass each unquoted segment to a rewrite step. Each rewrite
 * is a chain of regex substitutions through replaceStringSign using the precompiled patterns, so
 * every method is static and keeps no state of its own.
 */
package dordevio.tool;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 常用的正则表达式配置类
 */
public class RegExp {

    /**
     * Both side groups use '*', so "<>" matches even with no spaces around it; neighbouring
     * spaces, digits, quotes and brackets are captured and written back unchanged.
     */
    private static final Pattern NOEQUPATTERN = Pattern.compile("([\\]\\s\\d\\'\\)\\\"]*)(\\<\\>)([\\[\\\"\\(\\s\\d\\']*)");
    /**
     * The word must have at least one space, ']' or ')' before it and one space, '[' or '(' after
     * it, so "band" or "a AND(" inside names is not hit; only all-lower or all-upper case is
     * matched.
     */
    private static final Pattern ANDPATTERN = Pattern.compile("([\\]\\s\\)]+)(and|AND)([\\[\\s\\(]+)");
    private static final Pattern ORPATTERN = Pattern.compile("([\\]\\s\\)]+)(or|OR)([\\[\\s\\(]+)");
    private static final Pattern LESSTHAN = Pattern.compile("([\\]\\s\\)]+)(小于)([\\[\\s\\(]+)");
    private static final Pattern MORETHAN = Pattern.compile("([\\]\\s\\)]+)(大于)([\\[\\s\\(]+)");
    /**
     * LESSTHAN cannot take the tail of this word, because the character before that tail is not a
     * delimiter, so "x 不小于 y" reaches this pattern whole.
     */
    private static final Pattern NOLESSTHAN = Pattern.compile("([\\]\\s\\)]+)(不小于)([\\[\\s\\(]+)");
    private static final Pattern NOMORETHAN = Pattern.compile("([\\]\\s\\)]+)(不大于)([\\[\\s\\(]+)");
    private static final Pattern CH_AND = Pattern.compile("([\\]\\s\\)]+)(并且)([\\[\\s\\(]+)");
    /**
     * For "或者" the first alternative fails on the following delimiter check, so the engine
     * backtracks to the two-character form.
     */
    private static final Pattern CH_OR = Pattern.compile("([\\]\\s\\)]+)(或|或者)([\\[\\s\\(]+)");
    private static final Pattern CH_EQU = Pattern.compile("([\\]\\s\\)]+)(等于)([\\[\\s\\(]+)");
    //js语法中的 与and
    private static final Pattern TRIEQUPATTERN = Pattern.compile("([^\\=]*)(\\=\\=\\=)([^\\=]*)");
    private static final Pattern TRINOEQUPATTERN = Pattern.compile("([^\\=]*)(\\!\\=\\=)([^\\=]*)");
    /**
     * Same shape for "||" below; in the SQL rewrite they become " and " and " or ", so "a&&b"
     * gives "a and b".
     */
    private static final Pattern JSANDPATTERN = Pattern.compile("([^\\&]*)(\\&\\&)([^\\&]*)");
    private static final Pattern JSORPATTERN = Pattern.compile("([^\\|]*)(\\|\\|)([^\\|]*)");

    /**
     * The class covers NUL to U+001F, which already contains \n, \r, \t and \f, so group 1 is
     * always a single character that the switch can test.
     */
    private static final Pattern ESCAPEJSONPATTERN = Pattern.compile("([\0-\u001f]|\\n|\\r|\\t|\\f|\\\"|\\\\)");
    //数字字符串
    private static final Pattern NUMERICPATTERN = Pattern.compile("[0-9\\.]*");

    /**
     * matches() needs the whole string to fit, so "" and "1.2.3" are accepted and "-1" or "1e5"
     * are not.
     */
    public static boolean isNumeric(String str) {
        return NUMERICPATTERN.matcher(str).matches();
    }

    /**
     * 查找一个指定的字符串（以@开头），在一个表达式（以{}标记变量）
     * @param sexp 原始字符串
     * @param key 查找的字符，如：@表名
     * @return 找到的字符串，未找到时为空串
     * */
    public static String findWord(String sexp, String key) {
        // For "select * from @tab", key "@tab" gives "@tab"; for "a+@tb1.x>0", key "@tb" gives
        // "@tb1.x".
        if (sexp == null || "".equals(sexp)) {
            return "";
        }
        Pattern pt;
        // key is placed in the regex unquoted, so regex metacharacters in it act as syntax; the
        // captured token runs from key up to the next delimiter character.
        pt = Pattern.compile("[\\\"\\%\\?\\'\\:\\|\\>\\<\\&\\,\\!\\+\\-\\*\\(\\)\\/\\s\\=](" + key + "[^\\\"\\%\\?\\'\\:\\|\\>\\<\\&\\,\\!\\+\\-\\*\\(\\)\\/\\s\\=]*)");
        // Padding with spaces gives a key at the very start a delimiter in front of it.
        sexp = " " + sexp + " ";
        Matcher m = pt.matcher(sexp);
        // Only the first occurrence is returned, and quoted text is searched too.
        if (m.find(0)) {
            return m.group(1);
        } else {
            return "";
        }
    }

    /**
     * 对条件公式替换eval的符号
     * @return 替换后的公式
     * */
    public static String subScriptsCond(String sexp) {
        // Null or empty input is returned unchanged.
        if (sexp == null || "".equals(sexp)) {
            return sexp;
        }
        int end = 0;
        String quo = "";
        // After the first pass, start always lands on the quote that stopped the previous scan, so
        // quo is reset to that quote's character each time.
        do {
            int start = end;
            if ("'".equals(sexp.substring(start, start + 1)) || "\"".equals(sexp.substring(start, start + 1))) {
                quo = sexp.substring(start, start + 1);
            }
            // This skips the quoted literal; if no closing quote exists, start stays on the
            // opening quote and the scan carries on from there.
            if (!"".equals(quo)) {
                for (int i = start + 1; i < sexp.length(); i++) {
                    if (quo.equals(sexp.substring(i, i + 1))) {
                        start = i + 1;
                        break;
                    }
                }
            }
            // Ends the walk when a closing quote is the last character.
            if (start >= sexp.length()) {
                break;
            }
            for (end = start + 1; end < sexp.length(); end++) {
                if ("'".equals(sexp.substring(end, end + 1)) || "\"".equals(sexp.substring(end, end + 1))) {
                    break;
                }
            }
            // The segment length can change, so end is moved to the spliced segment's end; "a = 1
            // and b <> 'x=y'" becomes "a === 1 && b !== 'x=y'", and the quoted '=' is left alone.
            String seg = replaceScriptsSigns(sexp.substring(start, end));
            sexp = sexp.substring(0, start) + seg + sexp.substring(end);
            end = start + seg.length();
        } while (end < sexp.length());
        return sexp;
    }

    /**
     * The character pass runs first, so the "!==" that the pattern steps add later is never read
     * as a lone '='.
     */
    private static String replaceScriptsSigns(String sexp) {
        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < sexp.length(); i++) {
            String c = sexp.substring(i, i + 1);

            // A lone '=' becomes "==="; when it is followed by another '=' it is kept, so "==" and
            // "===" survive.
            if ("=".equals(c)) {
                if (i == 0) {
                    if ((i + 1 < sexp.length() && !"=".equals(sexp.substring(i + 1, i + 2))) || i + 1 == sexp.length()) {
                        c = "===";
                    }
                } else {
                    // This is the second character of "==", ">=", "<=" or "!=".
                    if ("=".equals(sexp.substring(i - 1, i)) || ">".equals(sexp.substring(i - 1, i)) || "<".equals(sexp.substring(i - 1, i)) || "!".equals(sexp.substring(i - 1, i))) {
                        ;// ==| >=| <=不能换
                    } else if ((i + 1 < sexp.length() && !"=".equals(sexp.substring(i + 1, i + 2))) || i + 1 == sexp.length()) {
                        c = "===";
                    }

                }
            }
            buffer.append(c);
        }
        sexp = buffer.toString();

        // Each call works on the previous result, so the order of this chain matters.
        sexp = replaceStringSign(sexp, NOEQUPATTERN, "!==", 2);
        //js
        sexp = replaceStringSign(sexp, ANDPATTERN, "&&", 3);
        sexp = replaceStringSign(sexp, ORPATTERN, "||", 2);

        sexp = replaceStringSign(sexp, LESSTHAN, "<", 4);
        sexp = replaceStringSign(sexp, MORETHAN, ">", 4);

        sexp = replaceStringSign(sexp, NOLESSTHAN, ">=", 6);
        sexp = replaceStringSign(sexp, NOMORETHAN, "<=", 6);

        sexp = replaceStringSign(sexp, CH_AND, "&&", 4);
        sexp = replaceStringSign(sexp, CH_OR, "||", 2);

        sexp = replaceStringSign(sexp, CH_EQU, "===", 2);

        return sexp;
    }

    /**查询语法 -> SQL语法
     * @param sexp 原始SQL语句
     * @return 通用SQL语句
     * */
    public static String subSqls(String sexp) {
        // Same quote-aware walk as subScriptsCond, only with the SQL rewrite.
        if (sexp == null || sexp.length() < 1) {
            return sexp;
        }
        int end = 0;
        String quo = "";
        do {
            int start = end;
            if ("'".equals(sexp.substring(start, start + 1)) || "\"".equals(sexp.substring(start, start + 1))) {
                quo = sexp.substring(start, start + 1);
            }
            if (!"".equals(quo)) {
                for (int i = start + 1; i < sexp.length(); i++) {
                    if (quo.equals(sexp.substring(i, i + 1))) {
                        start = i + 1;
                        break;
                    }
                }
            }
            if (start >= sexp.length()) {
                break;
            }
            for (end = start + 1; end < sexp.length(); end++) {
                if ("'".equals(sexp.substring(end, end + 1)) || "\"".equals(sexp.substring(end, end + 1))) {
                    break;
                }
            }
            // For example, "a === 1 && b !== 2" becomes "a = 1  and  b <> 2".
            String seg = replaceSqlSigns(sexp.substring(start, end));
            sexp = sexp.substring(0, start) + seg + sexp.substring(end);
            end = start + seg.length();
        } while (end < sexp.length());
        return sexp;
    }

    private static String replaceSqlSigns(String sexp) {
        // "!==" holds no "===", so it is left for the next step, which turns it into "<>".
        sexp = replaceStringSign(sexp, TRIEQUPATTERN, "=", 3);
        sexp = replaceStringSign(sexp, TRINOEQUPATTERN, "<>", 3);
        //js
        sexp = replaceStringSign(sexp, JSANDPATTERN, " and ", 2);
        sexp = replaceStringSign(sexp, JSORPATTERN, " or ", 2);

        sexp = replaceStringSign(sexp, LESSTHAN, "<", 4);
        sexp = replaceStringSign(sexp, MORETHAN, ">", 4);

        sexp = replaceStringSign(sexp, NOLESSTHAN, ">=", 6);
        sexp = replaceStringSign(sexp, NOMORETHAN, "<=", 6);

        sexp = replaceStringSign(sexp, CH_AND, " and ", 4);
        sexp = replaceStringSign(sexp, CH_OR, " or ", 2);

        sexp = replaceStringSign(sexp, CH_EQU, "=", 2);

        return sexp;
    }

    /**
     * 替换一个指定的字符（以@开头），在一个表达式（以{}标记变量）
     * @param sexp 原始字符串
     * @param word 关键字
     * @param rs 替换成的字符串
     * @return 替换后的字符串
     * */
    public static String subWordSign(String sexp, String word, String rs) {
        // Null or empty input is returned unchanged.
        if (sexp == null || "".equals(sexp)) {
            return sexp;
        }
        // Group 3 is empty, so the whole token (word plus the characters after it up to a
        // delimiter) is replaced by rs, and the delimiter before it is kept; word is not quoted.
        Pattern pt = Pattern.compile("([\\\"\\%\\?\\'\\:\\|\\>\\<\\&\\,\\!\\+\\-\\*\\(\\)\\/\\s\\=])(" + word + "[^\\\"\\%\\?\\'\\:\\|\\>\\<\\&\\,\\!\\+\\-\\*\\(\\)\\/\\s\\=]*)()");

        int end = 0;
        String quo = "";
        do {
            int start = end;
            if ("'".equals(sexp.substring(start, start + 1)) || "\"".equals(sexp.substring(start, start + 1))) {
                quo = sexp.substring(start, start + 1);
            }
            if (!"".equals(quo)) {
                for (int i = start + 1; i < sexp.length(); i++) {
                    if (quo.equals(sexp.substring(i, i + 1))) {
                        start = i + 1;
                        break;
                    }
                }
            }
            if (start >= sexp.length()) {
                break;
            }
            for (end = start + 1; end < sexp.length(); end++) {
                if ("'".equals(sexp.substring(end, end + 1)) || "\"".equals(sexp.substring(end, end + 1))) {
                    break;
                }
            }
            // Each segment is padded so a word at its edge has a delimiter, and the padding stays
            // in the output: "@t.id = 1" with word "@t" and rs "X" gives " X = 1 ".
            String seg = replaceStringSign(" " + sexp.substring(start, end) + " ", pt, rs, word.length());
            sexp = sexp.substring(0, start) + seg + sexp.substring(end);
            end = start + seg.length();
        } while (end < sexp.length());
        return sexp;
    }

    /**
     * Each match is rebuilt as group 1 + rs + group 3, so only the middle group is swapped and the
     * captured delimiters stay; every pattern passed here has three groups.
     */
    private static String replaceStringSign(String sexp, Pattern pattern, String rs, int w) {
        Matcher m = pattern.matcher(sexp);
        StringBuffer buffer = new StringBuffer();
        while (m.find()) {
            // appendReplacement reads "$" and "\" in its argument as special, so the text is
            // quoted to be taken literally.
            m.appendReplacement(buffer, Matcher.quoteReplacement(m.group(1) + rs + m.group(3)));
        }
        // Copies the text after the last match, or the whole input when nothing matched.
        m.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * 判断IP地址
     * @param ip IP地址
     * */
    public static boolean isValidIPAddress(String ip) {
        String zeroTo255 = "(\\d{1,2}|(0|1)\\" + "d{2}|2[0-4]\\d|25[0-5])";
        String regex = zeroTo255 + "\\." + zeroTo255 + "\\." + zeroTo255 + "\\." + zeroTo255;
        Pattern p = Pattern.compile(regex);
        // The pattern is compiled on every call; null returns false.
        if (ip == null) {
            return false;
        }
        Matcher m = p.matcher(ip);
        return m.matches();
    }

    /**
     * 对字符串进行JSON转义，其他控制字符替换为空格
     * */
    public static String EscapeJson(String s) {
        // NUL is turned into a space before matching.
        s = s.replace('\0', ' ');
        Matcher m = ESCAPEJSONPATTERN.matcher(s);
        StringBuffer buffer = new StringBuffer();
        while (m.find()) {
            String k = m.group(1);
            String es = k;
            // appendReplacement reads a backslash as an escape, so each replacement doubles it:
            // "\\\\n" gives backslash followed by n in the output.
            switch (k) {
                case "\n":
                    es = "\\\\n";
                    break;
                case "\r":
                    es = "\\\\r";
                    break;
                case "\t":
                    es = "\\\\t";
                    break;
                case "\f":
                    es = "\\\\f";
                    break;
                case "\"":
                    es = "\\\\\"";
                    break;
                case "\\":
                    es = "\\\\\\\\";
                    break;
                default:
                    // Any other control character becomes a space.
                    es = " ";
                    break;
            }
            m.appendReplacement(buffer, es);
        }
        m.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * Works like EscapeJson, except that NUL is not replaced first and control characters without
     * a named escape are kept.
     */
    public static String EscapeJson2(String s) {
        Matcher m = ESCAPEJSONPATTERN.matcher(s);
        StringBuffer buffer = new StringBuffer();
        while (m.find()) {
            String k = m.group(1);
            String es = k;
            switch (k) {
                case "\n":
                    es = "\\\\n";
                    break;
                case "\r":
                    es = "\\\\r";
                    break;
                case "\t":
                    es = "\\\\t";
                    break;
                case "\f":
                    es = "\\\\f";
                    break;
                case "\"":
                    es = "\\\\\"";
                    break;
                case "\\":
                    es = "\\\\\\\\";
                    break;
                default:
                    // es is still the raw matched character, which holds no '$' or '\', so it is
                    // written back as it is.
                    break;
            }
            m.appendReplacement(buffer, es);
        }
        m.appendTail(buffer);
        return buffer.toString();
    }
}
