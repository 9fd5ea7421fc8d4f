/*
 * Declares a final class with no fields and no methods of its own.
 */
package com.ixsatra.app.databinding;

public final class CrewmemberItemSelectallBinding {
}
