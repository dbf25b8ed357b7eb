/*
 * Fixed set of refusal reasons, each bound to its own explanatory text.
 */
package app.garravan.reverb;

public enum DurableSaveLifetimeRejection {
    SERVICE_STOPPING("Saving paused because the recording service is stopping"),
    FOREGROUND_TIMED_OUT("Saving paused because Android ended the background work lifetime"),
    SUPERSEDED_GENERATION("Saving paused because this work belongs to an earlier service generation");
    
    /**
     * Set once per constant by the implicitly private constructor and never changed.
     */
    public final String explanation;

    DurableSaveLifetimeRejection(String explanation) {
        this.explanation = explanation;
    }
}
