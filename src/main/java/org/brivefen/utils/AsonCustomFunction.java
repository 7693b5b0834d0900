package org.brivefen.utils;

/**
 * The library first asks onFilter for each path and is meant to call apply only where it returned
 * true.
 */
public interface AsonCustomFunction {
  /**This is a filter function which need to be implemented by the user to include the JSONpath element for 
   * applying a custom function
   * 
   * @param jpath - JSONPath elements
   * @return true if this JSONPath need to be processed using apply method otherwise false 
   * @throws InvalidJsonPathException - if the filter can not be applied after path in JSONPath.
   */
  boolean onFilter(String jpath) throws InvalidJsonPathException; 
  /**
   * This is a custom function which will used to apply a custom function to the selected elements,
   * if this function can not be applied for the given input values then the library 
   * will throw InvalidJsonPathException
   * 
   * @param jpath -  JSONPath elements
   * @param values -  Values to apply the function
   * @return returns the result of the function.
   * @throws InvalidJsonPathException - if the filter can not be applied after path in JSONPath.
   */
  Object apply(String jpath, Object values) throws InvalidJsonPathException;
}
