/*
 * Declares an empty public class with no fields or methods.
 */
package com.jalvaro.tafseerequran3_1;

public class placeholder {

}
