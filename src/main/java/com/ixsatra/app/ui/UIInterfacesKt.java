/*
 * Final class with no members.
 */
package com.ixsatra.app.ui;

public final class UIInterfacesKt {}
