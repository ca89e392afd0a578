/*
 * Callback that receives each discovered property key with its field's type.
 */
package com.tellenix.shared.config;

@FunctionalInterface
public interface FieldInitializer {

    void initialize(String name, Class<?> type);

}
