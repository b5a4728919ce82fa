/*
 * Marker type extending Kotlin's Function interface without declaring any methods.
 */
package app.function;

public interface Probe extends kotlin.Function
{
}
