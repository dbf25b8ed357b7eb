package garravan.ui.components;

public abstract class NativeStackedIconSurfacePadding {
}
