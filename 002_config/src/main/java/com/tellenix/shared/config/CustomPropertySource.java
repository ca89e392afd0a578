/*
 * Publishes a Spring property source whose names come from the `@Value` placeholders on fields of
 * `@Configuration` classes in one package. `init`, run after construction, finds those classes
 * through a temporary context and loads each by its bean name. For each annotated field it parses
 * the placeholder, passes the key and the field type to `FieldInitializer`, and records the key.
 * It then appends itself to the environment, and lookups of recorded keys are handed to
 * `ValueProvider`.
 */
package com.tellenix.shared.config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import lombok.NonNull;
import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.util.StringUtils;

@ComponentScan
public class CustomPropertySource extends EnumerablePropertySource<Object> {

    private final String packageName;
    private final ConfigurableEnvironment environment;
    private final FieldInitializer fieldInitializer;
    private final ValueProvider valueProvider;
    /**
     * Filled only by `init`, in the iteration order of a hash set of fields, so the order is not
     * fixed; two fields with the same placeholder add the key twice.
     */
    private final List<String> propertyNames = new ArrayList<>();

    public CustomPropertySource(@NonNull Class<?> clazz,
                                @NonNull String packageName,
                                @NonNull ConfigurableEnvironment environment,
                                @NonNull FieldInitializer fieldInitializer,
                                @NonNull ValueProvider valueProvider) {
        // The property source is named after the given class's fully qualified name.
        super(clazz.getName());
        this.environment = environment;
        this.packageName = packageName;
        this.fieldInitializer = fieldInitializer;
        this.valueProvider = valueProvider;
    }

    @PostConstruct
    public void init() {
        // Scanning starts a separate application context over the package, which creates its
        // beans and is closed once their names are read.
        Set<Class<?>> configClasses = getConfigClasses();
        Set<Field> fields = getValueAnnotatedFields(configClasses);
        fields.forEach(this::initFromField);
        // Added last, so it has the lowest precedence and any earlier source defining the same key
        // wins; registration happens only after every key is recorded.
        environment.getPropertySources().addLast(this);
    }

    @Override
    public Object getProperty(@NonNull String name) {
        // `containsProperty` checks the recorded names, and unknown names return null so
        // resolution falls through to other sources.
        return containsProperty(name) ? valueProvider.getValue(name) : null;
    }

    @Override
    public String[] getPropertyNames() {
        return propertyNames.toArray(new String[0]);
    }

    private void initFromField(Field field) {
        Value value = field.getAnnotation(Value.class);
        SpringExpressionLanguageParser parser = new SpringExpressionLanguageParser();
        // A malformed placeholder throws `IllegalArgumentException` and aborts `init`; for example
        // `${app.port}` becomes `app.port`.
        String name = parser.getPlaceHolderName(value.value());
        Class<?> type = field.getType();
        fieldInitializer.initialize(name, type);
        propertyNames.add(name);
    }

    private Set<Field> getValueAnnotatedFields(Set<Class<?>> classes) {
        return classes.stream()
                .flatMap(clazz -> Stream.of(clazz.getDeclaredFields()))
                .filter(field -> field.isAnnotationPresent(Value.class))
                .collect(Collectors.toSet());
    }

    private Set<Class<?>> getConfigClasses() {
        AnnotationConfigApplicationContext applicationContext = new AnnotationConfigApplicationContext(packageName);
        String[] beanNames = applicationContext.getBeanNamesForAnnotation(Configuration.class);
        // Only bean names are needed, so the context is closed before the classes are loaded.
        applicationContext.close();
        return Arrays.stream(beanNames).map(this::loadClass).collect(Collectors.toSet());
    }

    // The class name is derived from the bean name by capitalizing it within the scanned package
    @SneakyThrows
    private Class<?> loadClass(String beanName) {
        // For example, bean `appConfig` in package `com.x` gives `com.x.AppConfig`.
        String className = packageName + "." + StringUtils.capitalize(beanName);
        // Loads the class without running its static initializers; a missing class surfaces as an
        // unchecked `ClassNotFoundException`.
        return Class.forName(className, false, this.getClass().getClassLoader());
    }
}
