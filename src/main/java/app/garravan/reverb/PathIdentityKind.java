/*
 * Whether a path identity refers to a file or a directory.
 */
package app.garravan.reverb;

public enum PathIdentityKind { FILE, DIRECTORY }
