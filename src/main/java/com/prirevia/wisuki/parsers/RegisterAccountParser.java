/*
 * Declares a class with no fields or methods.
 */
package com.prirevia.wisuki.parsers;

public class RegisterAccountParser {
}
