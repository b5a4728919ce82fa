/*
 * Kotlin Function type whose invoke takes two Objects, returning Object.
 */
package app.function;

public interface TwoArgFunction extends kotlin.Function
{
  Object invoke(Object arg1, Object arg2);
}
