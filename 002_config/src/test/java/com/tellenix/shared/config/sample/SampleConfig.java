/*
 * Declares the placeholders sample.first and sample.second, for the property source test to find
 * when it scans this package.
 */
package com.tellenix.shared.config.sample;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SampleConfig {

    @Value("${sample.first}")
    private String first;

    @Value("${sample.second}")
    private String second;
}
