/*
 * Abstract base holding option labels, a text style, a density and a pool; subclasses compute
 * height for a content width and an option index.
 */
package garravan.ui.components;


import androidx.core.util.Pools;
import java.util.List;

import garravan.ui.text.TextStyle;
import garravan.ui.unit.DensityWithConverter;

public abstract class DropdownOptionHeights {
    public List labels;
    public TextStyle style;
    public DensityWithConverter density;
    public Pools.SimplePool resolver;

    public abstract int height(final int contentWidth, final int index);
}
