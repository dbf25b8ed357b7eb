/*
 * Three states of onboarding finish work: idle, running, or succeeded.
 */
package app.garravan.reverb;

public enum OnboardingFinishState { IDLE, RUNNING, SUCCEEDED, FAILED, QUARANTINED, LOCKDOWN, COMMITTED, COMMITTED_BACKGROUND_RECOVERY, COMPLETED }
