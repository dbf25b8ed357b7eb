/*
 * A State whose value can also be replaced through a setter of the same type.
 */
package garravan.ui.runtime;

public interface MutableState<T> extends State<T> {
    void setValue(T value);
}
