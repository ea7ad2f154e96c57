package com.talratia.unieq;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import org.junit.After;
import org.junit.Test;

public class BrandingManagerTest {

    @After
    public void clearBranding() {
        System.clearProperty("application.brandingID");
    }

    private static void assertBranding(String brandingId, int rgb, String iconPath, String serviceType) {
        System.setProperty("application.brandingID", brandingId);
        BrandingManager brandingManager = new BrandingManager();
        assertEquals(new Color(rgb), brandingManager.getMainColor());
        assertEquals(iconPath, brandingManager.createAppIconResourcePathForBranding());
        assertEquals(serviceType, brandingManager.getBonjourServiceType());
    }

    @Test
    public void eachBrandingIdGetsItsColorIconAndServiceType() {
        // Surefire runs with assertions on, so the default empty ID must pass setBrandingId's.
        assertBranding("", 0x95BD39, null, "_ieqbox-http._tcp.local.");
        assertBranding("B-control-Finder", 0x4A4C4E, "/B-control-Finder.ico", "_b-control-metering._tcp.local.");
        assertBranding("Busch-EnergyMonitor-Finder", 0x425268, "/Busch-EnergyMonitor-Finder.ico", "_bje-metering._tcp.local.");
        assertBranding("TQ-EnergyManager-Finder", 0xB1B1AA, "/TQ-EnergyManager-Finder.ico", "_unieq-metering._tcp.local.");
        // An unknown ID keeps the default color and service type, but is not the default branding.
        assertBranding("Other-Finder", 0x95BD39, "/Other-Finder.ico", "_ieqbox-http._tcp.local.");
    }
}
