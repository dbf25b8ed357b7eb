package garravan.ui.components
