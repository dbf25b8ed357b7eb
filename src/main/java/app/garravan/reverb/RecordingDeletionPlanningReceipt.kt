/*
 * Marks one planned deletion prompt; a consent request may carry the receipts of its prompts.
 */
package app.garravan.reverb

class RecordingDeletionPlanningReceipt
