/*
 * Declares an empty public class with no members and no behaviour of its own.
 */
package com.calvatix.update;

public class UpdateController {
}
