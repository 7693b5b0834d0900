/*
 * Shared helpers for the path engine: they parse filter conditions and +/- chains into Expression
 * objects, write a value along a JsonPath whose nodes may not exist yet, and turn literal text
 * into numbers or special values. Write-back starts at the nearest node that already holds a ref,
 * then fills each missing level with a new map or a list of maps before storing at the tail.
 * convert applies Ason's JSON_RETSINGLE and JSON_UNMOD flags to results. Number parsing tries
 * decimal syntax first and falls back to prefixed and word forms on NumberFormatException.
 */
package org.brivefen.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Constants and helper methods used by Ason.
 * 
 */
final class AsonUtils {
  /**
   * Lookup order matters: getFunction returns the first entry whose contains accepts a path, so
   * earlier entries win.
   */
  static final Collection<JsonArrayFunctions> FUNCTION_LIST;
  static final String CLOSE_CURVE = ")", START_WITH_AT = "@.";
  private static final String LAST_JSON_FN = "last()", JSON_LENGTH = "@.length";
  static final char DOT_CHAR = '.', SPACE_CHAR = ' ';
  static final String VOID_STR = "", 
      SUFFIX_LIST_JSON = "']", PREFIX_LIST_JSON = "['",
      COMMA = ",", SEMI_COLON = ":", ROOT_ELEMENT = "$", TYPE_FN = "type()"
        , SIZE_FN = "size()", ALL_ELEMENTS = "*", ALL_DECENDANTS = "..", MATH_OPS = "+-";
  private final static BigInteger TWO = BigInteger.valueOf(2);
  private final static BigDecimal MINUS_ONE = new BigDecimal(-1);
  /**
   * Both fields are read once at class load from the ason.num and ason.decimal settings (defaults
   * "short" and "float"), so later changes to those settings have no effect.
   */
  static final Numeric START_NUMERIC = Numeric.get(Env.getEnv("ason.num", "short"));
  static final Fraction START_FRACTION = Fraction.get(Env.getEnv("ason.decimal", "float"));

  static {
    Collection<JsonArrayFunctions> list = Utils.newArrList();
    list.add(new JsonArrayFunctions("rsrt", FunctionType.TOKEN));
    list.add(new JsonArrayFunctions("sort", FunctionType.TOKEN));
    list.add(new JsonArrayFunctions("mean", FunctionType.TOKEN));
    list.add(new JsonArrayFunctions("avg", FunctionType.TOKEN));
    list.add(new JsonArrayFunctions("sum", FunctionType.DELIMIT));
    list.add(new JsonArrayFunctions("first", FunctionType.LIMIT));
    list.add(new JsonArrayFunctions("last", FunctionType.LIMIT));
    list.add(new JsonArrayFunctions("top"));
    list.add(new JsonArrayFunctions("highest"));
    list.add(new JsonArrayFunctions("max"));
    list.add(new JsonArrayFunctions("bottom"));
    list.add(new JsonArrayFunctions("lowest"));
    list.add(new JsonArrayFunctions("min"));
    FUNCTION_LIST = Utils.unmodifiableCollection(list); 
  }

  /**
   * Builds one ConditionExpression from a filter's text. A quesC above 1 turns the whole text into
   * a not-null test against null. Otherwise, a map literal becomes a MATCHMAP test, and any other
   * text is split at a condition symbol.
   */
  static ConditionExpression parseCondition(String text, int quesC
      ) throws InvalidJsonPathException {

    if(quesC > 1) {
      return new ConditionExpression(Expression.parse(text, ExpressionType.VAL, true), Condition.NNULL,
          new Expression(null, ExpressionType.VAL));
    }

    // Text enclosed in Ason's chain brackets is parsed as JSON, and the cast assumes a Map comes
    // back; the PASS right side holds null.
    if(text.charAt(0) == Ason.OPEN_CHAIN_BRKT && text.charAt(text.length() - 1) == Ason.CLOSE_CHAIN_BRKT) {
      @SuppressWarnings("unchecked") Map<String, Object> fromJson = ((Map<String, Object>) new Ason().fromJson(text));
      return new ConditionExpression(new Expression(fromJson, ExpressionType.VAL), Condition.MATCHMAP,
          new Expression(null, ExpressionType.PASS)
          );
    }

    int idx = -1;
    Condition opr = null;

    // Only symbols usable in expressions are tried, in declaration order. The first one that
    // occurs anywhere in the text wins, even if another symbol appears earlier in it.
    for(Condition co:Condition.values()) {
      if (co.inExp) {
        idx = text.indexOf(co.symbol);
        if(idx != -1) {
          opr = co;
          break;
        }
      }
    }

    if (idx == -1) {
      return new ConditionExpression(Expression.parse(text, ExpressionType.VAL, true), Condition.NNULL,
          new Expression(null, ExpressionType.VAL));
    } else if(idx == 0 && opr == Condition.NNULL) {
      // A not-null symbol at the very start flips into an equals-null test on the rest of the
      // text.
      return new ConditionExpression(Expression.parse(text.substring(opr.symbol.length(), text.length()),
          ExpressionType.VAL, true), Condition.EQ, new Expression(null, ExpressionType.VAL));
    }

    // The text before idx is the left operand and everything after the symbol is the right one, so
    // a later repeat of the symbol stays in the right operand.
    return new ConditionExpression(Expression.parse(text.substring(0, idx),
        ExpressionType.VAL, true), opr,
        Expression.parse(text.substring(idx + opr.symbol.length()), ExpressionType.VAL, true));
  }

  /**
   * If path already has a ref and is a plain token, value goes straight into its parent's ref.
   * Otherwise the method walks back to the nearest node with a ref, then moves forward and creates
   * a map for each plain-token level and a list of maps for each run of list operators, until the
   * tail receives value. The while loop has no exit except reaching a tail.
   */
  @SuppressWarnings("unchecked")
  static void overwrite(JsonPath path, Object value) {
    if(path.ref == null) {
      JsonPath c;
      // Assumes an earlier node has a non-null ref; the walk has no other stop.
      for(c = path;c.ref == null;c = c.prev) ;

      while(true) {
        c = c.next;

        // overwriteIsListOpr returns the first plain token after the run, so c jumps past the
        // whole run of list operators.
        if(!c.isTail() && c.next.isListOpr) {
          c = overwriteIsListOpr(c.next);
        } else if (!c.isTail() && c.next.isPureToken()) {
          overwriteNotnull(c.prev.ref, Utils.newMap(), c);
          c = c.next;
        }

        if(c.isTail()) {
          overwriteNotnull(c.prev.ref, value, c);
          break;
        } else if(c.isPureToken()) {
          if(c.next.isListOpr) {
            c = overwriteIsListOpr(c);
          } else if(c.next.isPureToken()) {
            overwriteNotnull(c.prev.ref, Utils.newMap(), c);
          }
        }
      }
    } else if(path.ref != null && path.isPureToken()) {
      overwriteNotnull(path.prev.ref, value, path);
    }
  }

  /**
   * Replaces the parent of a run of list-operator nodes with a new list. The indices the run names
   * are gathered and sorted, and the list gets one empty map per slot up to the highest index;
   * e.g. a lone [2] gives three maps. The method returns the first plain token after the run,
   * which the caller continues from.
   */
  static JsonPath overwriteIsListOpr(JsonPath c) {
    JsonPath start = c;
    List<Integer> idxs = Utils.newLinkedList();
    List<JsonPath> paths = Utils.newLinkedList();

    // The do-while always takes the first node and stops before the next plain token, so it needs
    // a plain token to follow.
    do {
      paths.add(c);
      getIdxs(c, idxs);
      c = c.next;
    }while(!c.isPureToken());

    Collections.sort(idxs);

    // A wildcard, condition or match names no index, so its new list starts empty.
    int size = NullCheck.isNullOrEmpty(idxs) ? 0 : idxs.get(idxs.size() - 1) + 1;

    List<Object> list = Utils.newArrList(size);
    for(int i = 0;i < size;i++) {
      list.add(Utils.newMap());
    }

    // When the parent is a plain token, the list is also stored in the grandparent's container
    // under the parent's token, so the tree and the path agree.
    start.prev.ref = list;

    if(start.prev.isPureToken()) {
      overwriteNotnull(start.prev.prev.ref, list, start.prev);
    }

    // Every node in the run shares this one list as ref, so later writes through any of them land
    // in it.
    for(JsonPath p :paths) {
      p.ref = list;
    }

    return c;
  }

  /**
   * The trimmed token loses its first and last characters. Map literals, conditions and * add no
   * index, and comma lists add every entry. Colon forms add their numbers only when there are
   * exactly three parts, so 1:5:2 adds 1, 5 and 2, but 1:5 adds nothing. An entry that is not a
   * plain integer (a space included) makes Integer.parseInt throw.
   */
  static void getIdxs(JsonPath c, List<Integer> idxs) {
    String trim = c.token.trim();
    String substring = trim.substring(1, trim.length() - 1);

    if(substring.charAt(0) == Ason.OPEN_CHAIN_BRKT && substring.charAt(substring.length() - 1) == Ason.CLOSE_CHAIN_BRKT) {
      return;
    }

    if(c.intr == JPathInterpreter.CONDITION) {
      return;
    } else {
      if(c.intr == JPathInterpreter.COMMARANGE) {
        String[] split = substring.split(COMMA);
        for(String s:split) {
          idxs.add(Integer.parseInt(s));
        }
      } else {
        if(trim.indexOf(SEMI_COLON) != -1) {
          String[] split = substring.split(SEMI_COLON);
          if(split.length == 3) {
            idxs.add(Integer.parseInt(split[0]));
            idxs.add(Integer.parseInt(split[1]));
            idxs.add(Integer.parseInt(split[2]));
          }
        } else {
          if(!ALL_ELEMENTS.equals(substring)) {
            idxs.add(Integer.parseInt(substring));
          }
        }
      }
    }
  }

  /**
   * For a collection or array, every map element receives value under path.token, other elements
   * are skipped, and path.ref is left unchanged. For a map, one entry is set and path.ref follows
   * the value. ref must be non-null, because ref.getClass() is reached for null.
   */
  @SuppressWarnings("unchecked")
  static void overwriteNotnull(Object ref, Object value, JsonPath path) { 
    if(ref instanceof Collection) {
      Object[] arr = ((Collection<Object>) ref).toArray();
      overwrite(value, arr, path);
    } else if(ref.getClass().isArray()) {
      Object[] arr = (Object[]) ref;
      overwrite(value, arr, path);
    } else if(ref instanceof Map) {
      ((Map<Object, Object>) ref).put(path.token, value);
      path.ref = value;
    }
  }

  @SuppressWarnings("unchecked")
  static void overwrite(Object value, Object[] arr,
      JsonPath path) {
    for (Object obj : arr) {
      if(obj instanceof Map) {
        ((Map<Object, Object>) obj).put(path.token, value);
      }
    }
  }

  /**
   * Collections and object arrays go to the overloads below. Maps are wrapped read-only when
   * JSON_UNMOD is set.
   */
  @SuppressWarnings("unchecked")
  static Object convert(Object obj) {
    if (obj == null) {
      return null;
    } else if (obj instanceof Collection) {
      return convert((Collection<Object>) obj);
    } else if(obj instanceof Map) {
      if(Ason.JSON_UNMOD) {
        return Utils.unmodifiableMap((Map<Object, Object>)obj);
      }
      return obj;
    } else if (obj instanceof Object[]) {
      return convert((Object[]) obj);
    }
    // Other values, primitive arrays among them, are returned as they are.
    return obj;
  }

  /**
   * With JSON_RETSINGLE, a one-element collection is unwrapped and its element converted in turn,
   * so a list holding only a list holding 5 gives 5. Empty and larger collections stay
   * collections, wrapped read-only under JSON_UNMOD.
   */
  static Object convert(Collection<Object> arr) {
    if (arr == null) {
      return null;
    } else if (Ason.JSON_RETSINGLE) {
      if (arr.size() == 1) {
        return convert(arr.toArray()[0]);
      }
      if (Ason.JSON_UNMOD) {
        return Utils.unmodifiableCollection(arr);
      } else {
        return arr;
      }
    } else if (Ason.JSON_UNMOD) {
      return Utils.unmodifiableCollection(arr);
    } else {
      return arr;
    }
  }

  /**
   * Same rules as for collections, but under JSON_UNMOD the elements come back as a read-only
   * list, so callers get an array only when that flag is off.
   */
  static Object convert(Object[] arr) {
    if (arr == null) {
      return null;
    } else if (Ason.JSON_RETSINGLE) {
      if (arr.length == 1) {
        return convert(arr[0]);
      } else {
        if (Ason.JSON_UNMOD) {
          return Utils.unmodifiableList(Utils.newLinkedList(arr));
        } else {
          return arr;
        }
      }
    } else if (Ason.JSON_UNMOD) {
      return Utils.unmodifiableList(Utils.newLinkedList(arr));
    } else {
      return arr;
    }

  }

  static JsonArrayFunctions getFunction(JsonPath path) {
    for(JsonArrayFunctions c:FUNCTION_LIST) {
      if(c.contains(path)) {
        return c;
      }
    }
    return null;
  }

  /**
   * Parses substring as a JSON object and keeps, in order, the map elements of arr that Ason.match
   * accepts; non-maps are dropped. Because the result goes through convert, a single match may
   * come back as the map itself.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  static Object mapMatchCondition(String substring, Object[] arr) {
    Map<String, Object> fromJson = ((Map<String, Object>) 
        new Ason().fromJson(substring));
    Collection<Object> list = Utils.newLinkedList();
    for(Object lobj:arr) {
      if(lobj instanceof Map<?, ?>) {
        if(Ason.match(fromJson, (Map)lobj)) {
          list.add(lobj);
        }
      }
    }

    return convert(list);
  }

  /**
   * Evaluates an integer index over arr. @.length becomes arr.length and last() becomes arr.length
   * - 1, then signed terms are summed. E.g. with five elements, "@.length-2" becomes "5-2": 5 is
   * added at the '-', and "-2" is parsed at the end, giving 3.
   */
  static int parseExp(String substring, Object[] arr) {
    String replaceAll = Utils.replaceAll(substring, JSON_LENGTH, String.valueOf(arr.length)); 
    replaceAll = Utils.replaceAll(replaceAll, LAST_JSON_FN, String.valueOf(arr.length - 1));
    char[] chars = replaceAll.toCharArray();
    int id = 0;
    StringBuilder b = new StringBuilder();
    for(int i = 0;i < chars.length;i++) {
      char ch = chars[i];
      // Each + or - closes the term before it and opens the next term with its own sign, so a '-'
      // is parsed as part of the number.
      if(MATH_OPS.indexOf(ch) != -1) {
        if(b.length() != 0) {
          if(b.charAt(0) ==  ArithmaticOperators.ADD.opr) {
            id += Integer.parseInt(b.substring(1));
          } else {
            id += Integer.parseInt(b.toString());
          }

          b = new StringBuilder();
        }
        b.append(ch);
      } else {
        b.append(ch);
      }
    }
    // Empty text, a trailing operator, or any character other than digits and the two operators
    // makes Integer.parseInt throw NumberFormatException.
    id += Integer.parseInt(b.toString());
    return id;
  }

  /**
   * Splits substring at top-level + and - into a chain linked by next, and returns its head (null
   * for empty text). Each term is tagged with the operator that joins it to what came before, and
   * an unsigned first term is tagged ADD. E.g. "a+b-c" gives a (ADD), b (ADD), c (SUB).
   * "x[@.length-1]+2" gives two terms, because operators inside brackets or quotes don't split.
   */
  static Expression parseExp(String substring, ExpressionType eType
      ) throws InvalidJsonPathException {
    Expression exp = null, start = null;
    char[] chars = substring.toCharArray();
    StringBuilder b = new StringBuilder();
    int op = 0, cl = 0, sq = 0, dq = 0;
    for(int i = 0;i < chars.length;i++) {
      char ch = chars[i];
      if(ch == '\'') {
        // A quote counts only when it is not escaped by the preceding character and not inside the
        // other kind of quote; an odd count means the scan is inside a string.
        if((i == 0 || chars[i - 1] != Ason.ESC_CHT) && (dq % 2 == 0)) {
          sq++;
        }
        b.append(ch);
      } else if(ch == '\"') {
        if((i == 0 || chars[i - 1] != Ason.ESC_CHT) && (sq % 2 == 0)) {
          dq++;
        }
        b.append(ch);
      } else if(sq % 2 == 1 || dq % 2 == 1) {
        b.append(ch);
      } else {
        if(ch == '[') {
          op++;
        } else if(ch == ']') {
          cl++;
        } else  if((op - cl) == 0 && MATH_OPS.indexOf(ch) != -1) {
          if(b.length() != 0) {
            // The term's first character is its opening operator; it decides the join and is
            // stripped before parsing.
            if(b.charAt(0) ==  ArithmaticOperators.SUB.opr) {
              Expression exp1 = Expression.parse(b.substring(1), eType, true);
              exp1.join = ArithmaticOperators.SUB;
              if(exp == null) {
                exp = exp1;
                start = exp;
              } else {
                exp.next = exp1;
                exp = exp.next;
              }
            } else if(b.charAt(0) ==  ArithmaticOperators.ADD.opr) {
              Expression exp1 = Expression.parse(b.substring(1), eType, true);
              exp1.join = ArithmaticOperators.ADD;
              if(exp == null) {
                exp = exp1;
                start = exp;
              } else {
                exp.next = exp1;
                exp = exp.next;
              }
            } else {
              Expression exp1 = Expression.parse(b.toString(), eType, true);
              exp1.join = ArithmaticOperators.ADD;
              if(exp == null) {
                exp = exp1;
                start = exp;
              } else {
                exp.next = exp1;
                exp = exp.next;
              }
            }
            // Resetting the counters loses nothing, since every quote is closed and the bracket
            // depth is zero at this point.
            b = new StringBuilder();
            op = 0;
            cl = 0;
            sq = 0;
            dq = 0;
          }
        }
        b.append(ch);
      } 
    }
    if(b.length() != 0) {
      if(sq % 2 == 1 || dq % 2 == 1) {
        throw new InvalidJsonPathException(substring);
      }

      if(b.charAt(0) ==  ArithmaticOperators.SUB.opr) { 
        if(exp == null) { 
          exp = Expression.parse(b.substring(1), eType, false);
          exp.join = ArithmaticOperators.SUB;
          start = exp;
        } else { 
          Expression exp1 = Expression.parse(b.substring(1), eType, false);
          exp1.join = ArithmaticOperators.SUB;
          exp.next = exp1;
          exp = exp.next;
        } 
      } else if(b.charAt(0) ==  ArithmaticOperators.ADD.opr) { 
        if(exp == null) {
          // When the buffer is the whole input, nothing was split off, so the text becomes a leaf
          // Expression directly instead of going back through Expression.parse.
          if(substring.equals(b.toString())) {
            exp = new Expression(b.substring(1), eType);  
          } else {
            exp = Expression.parse(b.substring(1), eType, false);  
          }
          exp.join = ArithmaticOperators.ADD;
          start = exp;  
        } else { 
          Expression exp1 = Expression.parse(b.substring(1), eType, false);
          exp1.join = ArithmaticOperators.ADD;
          exp.next = exp1;
          exp = exp.next;
        } 
      } else { 
        if(exp == null) { 
          if(substring.equals(b.toString())) {
            exp = new Expression(b.toString(), eType);
          } else {
            exp = Expression.parse(b.toString(), eType, false);
          }
          exp.join = ArithmaticOperators.ADD;
          start = exp;  
        } else { 
          Expression exp1 = null;
          if(substring.equals(b.toString())) {
            exp1 = new Expression(b.toString(), eType);
          } else {
            exp1 = Expression.parse(b.toString(), eType, false);
          }
          exp1.join = ArithmaticOperators.ADD;
          exp.next = exp1;
          exp = exp.next;
        }
      }
      b = new StringBuilder();
      op = 0;
      cl = 0;
      sq = 0;
      dq = 0;
    }

    return start;
  }

  /**
   * Quoted text stays a string, and empty text gives VOID_STR. null, true and false match in any
   * letter case; everything else goes to number parsing.
   */
  static Object getObjValue(String value, boolean withQuote, boolean dot) {
    if(withQuote) {
      return value;
    } else if(value.length() == 0) { 
      return VOID_STR;
    } else if("null".equalsIgnoreCase(value)) {
      return null;
    } else if("true".equalsIgnoreCase(value)) {
      return Boolean.TRUE;
    } else if("false".equalsIgnoreCase(value)) {
      return Boolean.FALSE;
    } else {
      return getValue(value, dot);
    }
  }

  /**
   * Forms like 0x1F or Infinity fail the decimal parse with NumberFormatException and are retried
   * by handleSpecialValues.
   */
  static JsonConstants getValue(String value, boolean dot) {
    try {
      return new JsonConstants(value, getNum(value, dot));
    }catch(NumberFormatException ex){
      return handleSpecialValues(value);
    }
  }

  /**
   * Word forms are matched on trimmed text in any case, so "nan" and "-NaN" both give NaN. Longer
   * text is then checked for a radix prefix: 0x with an optional sign (p marks a binary exponent),
   * 0b for base 2, 0o for base 8 and 0q for base 4. A '.' sends the digits to stringToBigDecimal.
   * Any other text gets the one-argument JsonConstants, with no number.
   */
  static JsonConstants handleSpecialValues(String value) {
    String trim = value.trim();

    if("Nan".equalsIgnoreCase(trim)) {
      return new JsonConstants(value, Double.NaN);
    } else if("-Nan".equalsIgnoreCase(trim)) {
      return new JsonConstants(value, Double.NaN);
    } else if("Infinity".equalsIgnoreCase(trim)) {
      return new JsonConstants(value, Double.POSITIVE_INFINITY);
    } else if("-Infinity".equalsIgnoreCase(trim)) {
      return new JsonConstants(value, Double.NEGATIVE_INFINITY);
    } else if(value.length() > 2) {
      // For a signed hex value this still starts with the x, but only the p test below reads it.
      String substring = value.substring(2);
      if(value.startsWith("0x") || value.startsWith("+0x") || value.startsWith("-0x") 
          || value.startsWith("0X") || value.startsWith("+0X") || value.startsWith("-0X")
          ) {
        if(substring.indexOf('p') != -1 || substring.indexOf('P') != -1) {
          return new JsonConstants(value, START_FRACTION.value(hexToBigDecimal(value)));
        } 
        // A sign stays in front of the digits, so -0x1F gives -31.
        String digits = value.charAt(0) == '0' ? substring : value.charAt(0) + value.substring(3);
        return new JsonConstants(value, START_NUMERIC.value(new BigInteger(digits, 16)));
      } else if(value.startsWith("0b") || value.startsWith("0B")) {
        if(substring.indexOf(DOT_CHAR) != -1) {
          return new JsonConstants(value, START_FRACTION.value(stringToBigDecimal(substring, 2)));
        } 
        return new JsonConstants(value, START_NUMERIC.value(new BigInteger(substring, 2)));
      } else if(value.startsWith("0o") || value.startsWith("0O")) {
        if(substring.indexOf(DOT_CHAR) != -1) {
          return new JsonConstants(value, START_FRACTION.value(stringToBigDecimal(substring, 8)));
        } 
        return new JsonConstants(value, START_NUMERIC.value(new BigInteger(substring, 8)));
      } else if(value.startsWith("0q") || value.startsWith("0Q")) {
        if(substring.indexOf(DOT_CHAR) != -1) {
          return new JsonConstants(value, START_FRACTION.value(stringToBigDecimal(substring, 4)));
        } 
        return new JsonConstants(value, START_NUMERIC.value(new BigInteger(substring, 4)));
      } else {
        return new JsonConstants(value);
      }
    }

    return new JsonConstants(value);
  }

  /**
   * Treats all digits as one integer and divides it by the base raised to the count of fraction
   * digits; e.g. "10.1" in base 2 is 5 / 2 = 2.5. s must contain a '.', and the arithmetic is done
   * in double.
   */
  static BigDecimal stringToBigDecimal(String s, int base) {
    String withoutPeriod = s.replace(".", VOID_STR);
    double value = new BigInteger(withoutPeriod, base).doubleValue();

    // divisor is base^(number of fraction digits)
    String binaryDivisor = "1" + s.split("\\" + DOT_CHAR)[1].replaceAll(".", "0");
    double divisor = new BigInteger(binaryDivisor, base).doubleValue();

    double val = value / divisor;
    return new BigDecimal(val);
  }

  /**
   * Requires 0x or 0X after an optional sign, plus a p or P exponent. E.g. "0x1.8p1": mantissa 18
   * hex is 24, and one fraction digit lowers the exponent by 4 to -3, so 24 / 2^3 gives 3.
   */
  static BigDecimal hexToBigDecimal(String hex) {
    BigDecimal sign = null;

    if(hex.startsWith("-")) {
      hex = hex.substring(1);
      sign = MINUS_ONE;
    }else if(hex.startsWith("+")) {
      hex = hex.substring(1);
    }

    if(!hex.startsWith("0x") && !hex.startsWith("0X")) {
      throw new IllegalArgumentException("not a hexadecimal floating point constant");
    }

    hex = hex.substring(2);
    int p = hex.indexOf("p");
    if (p < 0) {
      p = hex.indexOf("P"); 
    }
    if (p < 0) {
      throw new IllegalArgumentException("not a hexadecimal floating point constant");
    }

    String mantissa = hex.substring(0, p);
    String exponent = hex.substring(p + 1);

    int hexadecimalPoint = mantissa.indexOf(".");

    int hexadecimalPlaces = 0;
    if (hexadecimalPoint >= 0) {
      hexadecimalPlaces = mantissa.length() - 1 - hexadecimalPoint;
      mantissa = mantissa.substring(0, hexadecimalPoint) + mantissa.substring(hexadecimalPoint + 1);
    }

    int binaryExponent = Integer.valueOf(exponent) - (hexadecimalPlaces * 4);
    boolean positive = true;

    if (binaryExponent < 0) {
      positive = false;
      binaryExponent = -binaryExponent;
    }

    BigDecimal base = new BigDecimal(new BigInteger(mantissa, 16));
    BigDecimal factor = new BigDecimal(TWO.pow(binaryExponent));
    // Dividing by a power of two always ends in a finite decimal, so divide without a rounding
    // mode cannot throw here.
    BigDecimal value = positive ?
        base.multiply(factor) : 
          base.divide(factor);

    if(sign != null) {
      value = value.multiply(sign);
    }

    return value;
  }

  /**
   * Number values pass through unchanged. Anything else is parsed from its toString, as a fraction
   * when it contains a '.', so obj must be non-null.
   */
  static Number getNumber(Object obj) {
    if(obj instanceof Number) {
      return (Number) obj;
    }

    String string = obj.toString();
    return getNum(string, string.indexOf(DOT_CHAR) != -1);
  }

  /**
   * Text with no '.' and no e/E is read as a BigInteger for START_NUMERIC, so "12" takes the
   * integer path while "1e3" and "1.5" go to getFraction. Malformed text throws
   * NumberFormatException, which getValue relies on.
   */
  static Number getNum(String value, boolean dot) {
    if(!dot) {
      if(value.indexOf('e') != -1 || value.indexOf('E') != -1) {
        return getFraction(value);
      } else {
        return START_NUMERIC.value(new BigInteger(value));
      }
    } 

    return getFraction(value);
  }

  /**
   * A trailing f/F or d/D is removed and selects Float or Double, so "1.5f" gives 1.5f. Without a
   * suffix, a BigDecimal goes through START_FRACTION.
   */
  static Number getFraction(String value) {
    if (value.endsWith("f") || value.endsWith("F")) {
      return Float.valueOf(value.substring(0, value.length() - 1));
    } else if(value.endsWith("d") || value.endsWith("D")) {
      return Double.valueOf(value.substring(0, value.length() - 1));
    } else {
      return START_FRACTION.value(new BigDecimal(value));
    } 
  }
}
