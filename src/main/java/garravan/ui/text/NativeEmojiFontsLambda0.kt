/*
 * An AutoCloseable whose close does nothing.
 */
package garravan.ui.text

class NativeEmojiFontsLambda0 : AutoCloseable {
    override fun close() {
    }
}
