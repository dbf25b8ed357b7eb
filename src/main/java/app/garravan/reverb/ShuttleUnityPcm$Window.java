package app.garravan.reverb;
