/*
 * Callback that supplies the value for a recorded property key on each lookup.
 */
package com.tellenix.shared.config;

@FunctionalInterface
public interface ValueProvider {

    Object getValue(String name);

}
