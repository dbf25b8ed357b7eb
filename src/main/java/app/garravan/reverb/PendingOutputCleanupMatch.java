package app.garravan.reverb;

public enum PendingOutputCleanupMatch { EXACT, REPLACED, UNPROVEN }
