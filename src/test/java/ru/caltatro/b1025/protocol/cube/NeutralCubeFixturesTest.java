/*
 * Checks that the fixture catalog's runtime view makes the two version-1 marker events forbid
 * connecting to each other, in both directions.
 */
package ru.caltatro.b1025.protocol.cube;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class NeutralCubeFixturesTest {
    @Test
    public void theTwoMarkerEventsReverseToEachOther() {
        final CubeCatalog catalog = NeutralCubeFixtures.catalog();
        final CubeDefinition.Ref appears = new CubeDefinition.Ref("event.marker.appears", 1);
        final CubeDefinition.Ref disappears = new CubeDefinition.Ref("event.marker.disappears", 1);
        // List equality requires exactly one forbidden entry here, so any extra forbidden
        // connection fails the test.
        assertEquals(List.of(disappears), catalog.resolveRuntime(appears).forbiddenConnections);
        assertEquals(List.of(appears), catalog.resolveRuntime(disappears).forbiddenConnections);
    }
}
