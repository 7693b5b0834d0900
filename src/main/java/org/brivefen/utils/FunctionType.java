/*
 * Checks the options of an array function and calls the caller's func with a field, a count and an
 * extra argument, storing the converted result in path.ref. The constants differ in how the
 * options map onto those arguments. A wrong number of options raises IllegalArgumentException
 * naming caller.functionName, and a non-numeric count raises NumberFormatException from
 * Integer.parseInt.
 */
package org.brivefen.utils;

enum FunctionType {
  BOTH, DELIMIT {
    @Override
    void setRef(Object[] arr, JsonPath path, String[] opts, JsonArrayFunctions caller) {
      // Requires a field. The count is always 0, and an optional second option is passed as the
      // extra argument.
      if (opts == null)
        throw new IllegalArgumentException("Wrong function defined! " + caller.functionName);

      if (opts.length == 1) {
        if (NullCheck.isNullOrEmpty(opts[0]))
          throw new IllegalArgumentException("Wrong function defined! " + caller.functionName);
          
        path.ref = AsonUtils.convert(caller.func(arr, Utils.replaceAll(opts[0], "@.", ""), 0, null));
      } else if (opts.length == 2) {
        path.ref = AsonUtils.convert(caller.func(arr, Utils.replaceAll(opts[0], "@.", ""), 0, opts[1]));
      } else
        throw new IllegalArgumentException("Wrong function defined! " + caller.functionName);
    }
  },
  LIMIT {
    @Override
    void setRef(Object[] arr, JsonPath path, String[] opts, JsonArrayFunctions caller) {
      // Takes no field. A null or empty option gives a count of 1, and opts {"5"} gives 5; a
      // non-null array with no elements is rejected.
      if (opts == null)
        path.ref = AsonUtils.convert(caller.func(arr, null, 1, null));
      else if (opts.length == 1) {
        if (NullCheck.isNullOrEmpty(opts[0]))
          path.ref = AsonUtils.convert(caller.func(arr, null, 1, null));
        else
          path.ref = AsonUtils.convert(caller.func(arr, null, Integer.parseInt(opts[0]), null));
      } else
        throw new IllegalArgumentException("Wrong function defined! " + caller.functionName);
    }
  },
  TOKEN {
    @Override
    void setRef(Object[] arr, JsonPath path, String[] opts, JsonArrayFunctions caller) {
      // Accepts exactly one non-empty field option and passes -1 as the count.
      if (opts == null)
        throw new IllegalArgumentException("Wrong function defined! " + caller.functionName);

      if (opts.length == 1) {
        if (NullCheck.isNullOrEmpty(opts[0]))
          throw new IllegalArgumentException("Wrong function defined! " + caller.functionName);

        path.ref = AsonUtils.convert(caller.func(arr, Utils.replaceAll(opts[0], "@.", ""), -1, null));
      } else
        throw new IllegalArgumentException("Wrong function defined! " + caller.functionName);
    }
  };

  /**
   * Used by BOTH. A single field option gives a count of 1, and a second option sets the count,
   * e.g. {"@.x", "3"} calls func with count 3.
   */
  void setRef(Object[] arr, JsonPath path, String[] opts, JsonArrayFunctions caller) {
    if (opts == null)
      throw new IllegalArgumentException("Wrong function defined! " + caller.functionName);

    if (opts.length == 1) {
      if (NullCheck.isNullOrEmpty(opts[0]))
        throw new IllegalArgumentException("Wrong function defined! " + caller.functionName);

      path.ref = AsonUtils.convert(caller.func(arr, Utils.replaceAll(opts[0], "@.", ""), 1, null));
    } else if (opts.length == 2) {
      path.ref = AsonUtils.convert(caller.func(arr, Utils.replaceAll(opts[0], "@.", ""), Integer.parseInt(opts[1]), null));
    } else
      throw new IllegalArgumentException("Wrong function defined! " + caller.functionName);
  }
}
