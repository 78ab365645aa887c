// Stand-in for the Capacitor bridge (the program that loads this plugin): see Bridge.java beside it.
package com.getcapacitor;

/**
 * Lacks Capacitor's DENIED and PROMPT_WITH_RATIONALE states.
 */
public enum PermissionState {
    GRANTED,
    PROMPT
}
