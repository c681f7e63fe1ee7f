/*
 * Generic holder that hands out one value of type T through get.
 */
package app.resource;

public interface Resource<T> {
    T get();
}
