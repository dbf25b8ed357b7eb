package app.garravan.reverb
