/*
 * A State whose value can also be replaced through an untyped setter.
 */
package garravan.ui.runtime;

public interface MutableState extends State {
    void setValue(Object value);
}
