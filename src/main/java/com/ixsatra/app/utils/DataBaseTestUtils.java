/*
 * Declares an empty class with no fields or methods.
 */
package com.ixsatra.app.utils;

public class DataBaseTestUtils {
}
