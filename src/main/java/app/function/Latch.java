/*
 * Marker type extending Kotlin's Function interface without declaring any methods.
 */
package app.function;

public interface Latch extends kotlin.Function
{
}
