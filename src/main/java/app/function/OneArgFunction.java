package app.function;

/**
 * Callable taking one untyped argument and returning an untyped Object.
 */
public interface OneArgFunction extends app.base.FunctionBase
{
  Object invoke(Object arg);
}
