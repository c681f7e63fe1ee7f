package app.options;

/**
 * Handed to wrapBufferBytes, which does not read it.
 */
public class Options {
}
