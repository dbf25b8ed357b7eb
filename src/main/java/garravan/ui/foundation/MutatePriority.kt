/*
 * How strongly a MutatorMutex holder keeps its turn, weakest first: a mutator may replace a
 * running one of equal or lower priority, and fails against a higher one.
 */
package garravan.ui.foundation

enum class MutatePriority { Default, UserInput, PreventUserInput }
