package app.garravan.reverb;

/**
 * Empty companion holder for the incident kind type, with no members.
 */
public final class RecordingIncidentKind$Companion {
}
