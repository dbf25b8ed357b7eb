/*
 * A function value that returns the system default time zone.
 */
package app.garravan.reverb

import java.time.ZoneId

internal val systemZone: () -> ZoneId = ZoneId::systemDefault
