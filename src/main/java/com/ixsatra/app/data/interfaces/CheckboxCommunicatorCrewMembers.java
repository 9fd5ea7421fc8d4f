package com.ixsatra.app.data.interfaces;

/**
 * Interface for communicating between a crew members checkboxes adapter and its callee.
 */
public interface CheckboxCommunicatorCrewMembers {
}
