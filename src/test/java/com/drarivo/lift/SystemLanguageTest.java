/*
 * Checks that SystemLanguage.isRussian follows the locale qualifiers Robolectric sets: false by
 * default, true after switching to ru-rRU and false again for en-rUS, so the answer tracks the
 * current configuration on each call.
 */
package com.drarivo.lift;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemLanguageTest {
    @Test
    public void followsTheSystemLocale() {
        assertFalse(SystemLanguage.isRussian());
        RuntimeEnvironment.setQualifiers("ru-rRU");
        assertTrue(SystemLanguage.isRussian());
        RuntimeEnvironment.setQualifiers("en-rUS");
        assertFalse(SystemLanguage.isRussian());
    }
}
