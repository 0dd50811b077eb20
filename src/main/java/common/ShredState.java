/*
 * Adding a state anywhere but the end would renumber every state after it.
 */
package common;

/**
 * The states a shred reports; messages carry the ordinal, so the order is fixed.
 */
public enum ShredState {
    Unknown,
    Initialzing,
    ProgressUpdate,
    Completed,
    Canceled,
    Error
}
