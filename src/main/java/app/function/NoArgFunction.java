/*
 * Kotlin Function type whose single invoke method takes no arguments.
 */
package app.function;

public interface NoArgFunction extends kotlin.Function
{
  Object invoke();
}
