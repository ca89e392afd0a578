/*
 * Holds two string settings, example.greeting and example.owner, injected by Spring from the
 * configured properties.
 */
package com.tellenix.example.settings;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ExampleSettings {

    /**
     * With no default after the key, the context fails to start if the property is missing.
     */
    @Value("${example.greeting}")
    private String greeting;

    @Value("${example.owner}")
    private String owner;
}
