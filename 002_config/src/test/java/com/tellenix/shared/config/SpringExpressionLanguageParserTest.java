/*
 * Checks that the parser returns the name inside a ${...} placeholder and rejects a blank string,
 * a name without a dot, and a name with a default after a colon.
 */
package com.tellenix.shared.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SpringExpressionLanguageParserTest {

    private final SpringExpressionLanguageParser parser = new SpringExpressionLanguageParser();

    @Test
    void takesTheNameOfAPlainPlaceholder() {
        assertEquals("app.port", parser.getPlaceHolderName("${app.port}"));
    }

    @Test
    void refusesBlankUndottedAndDefaultedNames() {
        for (String name : new String[] {" ", "${port}", "${a.b:x}"}) {
            // The third argument names the failing input in the assertion message.
            assertThrows(IllegalArgumentException.class, () -> parser.getPlaceHolderName(name), name);
        }
    }
}
