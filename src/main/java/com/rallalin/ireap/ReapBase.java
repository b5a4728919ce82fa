/*
 * Declares an empty abstract base class with no members.
 */
package com.rallalin.ireap;

abstract public class ReapBase {

}
