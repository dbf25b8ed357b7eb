package app.garravan.reverb.nativeui
