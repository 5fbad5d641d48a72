/*
 * Returns a fixed text string from the core package, taking no input.
 */
package app.telvilio.core

fun greetCore(): String = "モルスタ core OK"
