/*
 * Checks that building.xml is parsed into sorted regions and tests Region's geometry helpers,
 * using the office package in stubs/ and a small package written to a temporary folder.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenrovia.engine.core.model.GeoPoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RegionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void packageLoadsRegionsInPriorityOrderWithTheirCentres() throws Exception {
        SAILS sails = new SAILS(RuntimeEnvironment.getApplication());
        // Reads the package where it lies, with no download or unzip.
        sails.loadBuildingPackage(new File("stubs/buildings/office"));

        Region lobby = sails.regions.get(0);
        Region corridor = sails.regions.get(1);
        assertEquals("Lobby", lobby.name);
        // Lobby's outline is a closed ring and Corridor's is not. Lobby's centre is checked to
        // within 1e-7, Corridor's exactly.
        assertTrue(lobby.isClosed());
        assertEquals(121.5005, lobby.centerLng, 1e-7);
        assertEquals(25.0005, lobby.centerLat, 1e-7);
        assertEquals("Corridor", corridor.name);
        assertFalse(corridor.isClosed());
        assertEquals(121.501, corridor.centerLng, 0);
        assertEquals(25.0005, corridor.centerLat, 0);
    }

    @Test
    public void regionsOfEqualPriorityKeepTheirPackageOrder() throws Exception {
        File dir = folder.getRoot();
        Files.write(new File(dir, "building.xml").toPath(), ("<building>"
                + "<region name=\"First\" priority=\"1\"><point lat=\"0\" lon=\"0\"/><point lat=\"1\" lon=\"1\"/></region>"
                + "<region name=\"Second\" priority=\"1\"><point lat=\"0\" lon=\"0\"/><point lat=\"1\" lon=\"1\"/></region>"
                + "</building>").getBytes("UTF-8"));
        SAILS sails = new SAILS(RuntimeEnvironment.getApplication());
        sails.loadBuildingPackage(dir);

        assertEquals("First", sails.regions.get(0).name);
        assertEquals("Second", sails.regions.get(1).name);
    }

    @Test
    public void containsPointNeedsAPointInsideARing() {
        Region square = new Region();
        // The ring repeats its first point at the end, which closes it.
        square.setPoints(Arrays.asList(new GeoPoint(0, 0), new GeoPoint(0, 1), new GeoPoint(1, 1),
                new GeoPoint(1, 0), new GeoPoint(0, 0)));
        assertTrue(square.containsPoint(0.5, 0.5));
        assertFalse(square.containsPoint(1.5, 0.5));

        Region line = new Region();
        line.setPoints(Arrays.asList(new GeoPoint(0, 0), new GeoPoint(1, 1)));
        // Two points enclose no area, so the midpoint of the line is not inside.
        assertFalse(line.containsPoint(0.5, 0.5));
    }

    @Test
    public void mercatorConversionsInvertEachOther() {
        double[] mercator = Region.lonLatToMercator(90, 30);
        // At longitude 90, x is a quarter of the equator on the 6378137 m Web Mercator sphere:
        // 6378137 * pi / 2 is about 10018754.17.
        assertEquals(10018754.17, mercator[0], 0.01);
        double[] lonLat = Region.mercatorToLonLat(mercator[0], mercator[1]);
        // Converting back must return the input to within 1e-9 degrees.
        assertEquals(90, lonLat[0], 1e-9);
        assertEquals(30, lonLat[1], 1e-9);
    }
}
