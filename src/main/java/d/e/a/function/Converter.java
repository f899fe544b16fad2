/*
 * Functional interface, usable as a lambda, that maps an S value to a T.
 */
package d.e.a.function;

@FunctionalInterface
public interface Converter<S, T> {
    T get(S source);
}
