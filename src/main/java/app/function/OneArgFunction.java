/*
 * Kotlin Function type whose invoke takes one Object, returning Object.
 */
package app.function;

public interface OneArgFunction extends kotlin.Function
{
  Object invoke(Object arg);
}
