/*
 * Exposes a current and total size, from which callers such as ProgressTimer estimate time left.
 */
package common;

/**
 * Something whose progress is measured as a current size against a total size.
 */
public interface ProgressSource {
    long getCurrentSize();

    long getTotalSize();
}
