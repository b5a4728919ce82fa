package app.function;

/**
 * Callable taking two untyped arguments, in order, and returning an Object.
 */
public interface TwoArgFunction extends app.base.FunctionBase
{
  Object invoke(Object arg1, Object arg2);
}
