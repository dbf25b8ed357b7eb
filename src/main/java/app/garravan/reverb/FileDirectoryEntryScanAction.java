/*
 * Three-valued result enum without fields; callers switch on the constant.
 */
package app.garravan.reverb;

public enum FileDirectoryEntryScanAction {
    SCAN,
    SKIP,
    FAIL_SCOPE
}
