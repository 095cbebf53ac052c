/*
 * Checks that LaunchArguments takes a leading non-flag argument as the main argument, the value
 * after -a as the application id, and the -debug and -notCombined flags, and that toArgs returns
 * the input unchanged.
 */
package com.ca;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LaunchArgumentsTest {

    @Test
    void autoConnectAddressAndFlagsAreReadAndGivenBack() {
        String[] args = {"/opt/launcher/start.sh", "-a", "host:8443", "-debug", "-notCombined"};
        LaunchArguments parsed = new LaunchArguments(args);

        assertEquals("/opt/launcher/start.sh", parsed.getMainArg());
        assertEquals("host:8443", parsed.getAppId());
        assertTrue(parsed.isDebug());
        assertFalse(parsed.isCombined());
        assertArrayEquals(args, parsed.toArgs());
    }

    @Test
    void withoutMainArgumentTheFirstFlagIsNotTakenForIt() {
        LaunchArguments parsed = new LaunchArguments(new String[] {"-a", "host:8443"});

        // When "-a" comes first, the main argument is empty rather than the flag.
        assertEquals("", parsed.getMainArg());
        assertEquals("host:8443", parsed.getAppId());
    }
}
