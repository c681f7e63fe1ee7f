package util;

/**
 * What the home pages hold as their host. Home implements it.
 */
public interface NavigationHost {
}
