/*
 * A single-method interface for work handed over to run later, with no arguments and no result.
 */
package core;

/** A piece of work to run later. */
public interface Action {
    void run();
}
