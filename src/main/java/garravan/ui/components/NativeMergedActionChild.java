/*
 * Implemented by action views that NativeMergedActionLayout measures; supplies a minimum width in
 * pixels and a join callback.
 */
package garravan.ui.components;

public interface NativeMergedActionChild {
    int getActionMinimumWidthPx();

    void joinActionSurface();
}
