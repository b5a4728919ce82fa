/*
 * Kotlin Function type whose invoke takes three Objects, returning Object.
 */
package app.function;

public interface ThreeArgFunction extends kotlin.Function
{
  Object invoke(Object arg1, Object arg2, Object arg3);
}
