/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.ixsatra.app.databinding;

public final class JobOverviewTotalMoneyCell2Binding {
}
