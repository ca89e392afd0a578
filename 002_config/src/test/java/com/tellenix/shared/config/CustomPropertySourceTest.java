/*
 * Starts a Spring context whose custom property source scans the sample package for @Value
 * placeholders, and records through two callbacks which names it registers, with their types, and
 * which values it is asked for. A property source added first answers one of the names instead.
 * The static collections outlive the context, so the expectations hold for a single run of this
 * test per class load.
 */
package com.tellenix.shared.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tellenix.shared.config.sample.SampleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

class CustomPropertySourceTest {

    /**
     * Filled by the registration callback with each scanned property name and its field type.
     */
    private static final Map<String, Class<?>> initialized = new HashMap<>();
    /**
     * Filled in call order by the provider, once for each name it is asked to answer.
     */
    private static final List<String> provided = new ArrayList<>();

    @Configuration
    static class Caller {
        @Bean
        CustomPropertySource customPropertySource(ConfigurableEnvironment environment) {
            // Besides Caller.class, it takes the package to scan, the environment to join, the
            // callback that receives each found name and type, and the provider of values.
            return new CustomPropertySource(Caller.class, SampleConfig.class.getPackage().getName(), environment,
                    initialized::put, name -> {
                        provided.add(name);
                        return "provided " + name;
                    });
        }
    }

    @Test
    void servesTheValueFieldsOfTheScannedPackage() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            ConfigurableEnvironment environment = context.getEnvironment();
            // Placed first, this source must win for sample.second, so the provider is never asked
            // for that name.
            environment.getPropertySources().addFirst(new MapPropertySource("other", Map.of("sample.second", "other")));
            context.register(Caller.class);
            context.refresh();

            assertEquals(Map.of("sample.first", String.class, "sample.second", String.class), initialized);
            String[] names = context.getBean(CustomPropertySource.class).getPropertyNames();
            Arrays.sort(names);
            assertEquals(List.of("sample.first", "sample.second"), List.of(names));

            assertEquals("provided sample.first", environment.getProperty("sample.first"));
            assertEquals("other", environment.getProperty("sample.second"));
            assertNull(environment.getProperty("sample.absent"));
            // Only sample.first reached the provider; sample.absent, found in no @Value field, did
            // not.
            assertEquals(List.of("sample.first"), provided);
        }
    }
}
