/*
 * Declares an empty abstract class with no members to inherit.
 */
package com.ixsatra.app;

public abstract class IdlingResources {
}
