/*
 * Empty marker type with no fields or methods beyond Object's.
 */
package com.ixsatra.app.events;

public final class LogEvent {
}
