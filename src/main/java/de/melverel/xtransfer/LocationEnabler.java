/*
 * Callback contract for a component that can switch on location.
 */
package de.melverel.xtransfer;

public interface LocationEnabler {
    void enableLocation();
}
