/*
 * Abstract base type with no members or behaviour of its own.
 */
package com.ixsatra.app.utils;

public abstract class AuthManager {
}
