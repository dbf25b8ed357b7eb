/*
 * Three states of onboarding finish work: idle, running, or succeeded.
 */
package app.garravan.reverb;

public enum OnboardingFinishState { IDLE, RUNNING, SUCCEEDED }
