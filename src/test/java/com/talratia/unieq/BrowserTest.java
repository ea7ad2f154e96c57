/*
 * Tests Browser's service list through its private fields, read by reflection and copied on the
 * event dispatch thread so the test sees a consistent snapshot. One test feeds insertSorted
 * directly. Another has a loopback mDNS device register and withdraw a service while the Browser
 * listens. A third checks the frame icon for each branding. Entries read as "host@address", with a
 * second list holding the addresses in the same order.
 */
package com.talratia.unieq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** Builds real frames, so it needs a display (xvfb-run on a headless machine). */
public class BrowserTest {

    private Browser browser;

    @After
    public void disposeBrowser() {
        // The icon test sets the branding property, so it is cleared here to keep later tests on
        // the default branding.
        System.clearProperty("application.brandingID");
        if (browser != null)
            browser.dispose();
    }

    private Object field(String name) throws Exception {
        Field field = Browser.class.getDeclaredField(name);
        // The fields are private, so reflection must lift the access check before get can read
        // them.
        field.setAccessible(true);
        return field.get(browser);
    }

    /** The list's entries, or the addresses beside them, copied on the event dispatch thread. */
    private List<?> listed(String fieldName) throws Exception {
        Object value = field(fieldName);
        List<?>[] copy = new List<?>[1];
        // A DefaultListModel (the services field) is copied through its elements, and any other
        // value is taken as a plain List (the addresses field); the one-slot array carries the
        // copy out of the lambda.
        SwingUtilities.invokeAndWait(() -> copy[0] = value instanceof DefaultListModel
                ? Collections.list(((DefaultListModel<?>) value).elements())
                : List.copyOf((List<?>) value));
        return copy[0];
    }

    @Test
    public void insertSortedKeepsNamesSortedAndAddressesParallelWithoutDuplicates() throws Exception {
        browser = new Browser(null);
        DefaultListModel<?> services = (DefaultListModel<?>) field("services");
        SwingUtilities.invokeAndWait(() -> {
            browser.insertSorted(services, "meter2", "10.0.0.2");
            browser.insertSorted(services, "Meter1", "10.0.0.1");
            browser.insertSorted(services, "meter3", "10.0.0.3");
            browser.insertSorted(services, "other", "10.0.0.1");
            // Its name differs from meter2 only in case, so it is expected to be dropped despite a
            // new address; Meter1 sorting before meter2 likewise shows a case-insensitive order.
            browser.insertSorted(services, "METER2", "10.0.0.9");
        });
        assertEquals(Arrays.asList("Meter1@10.0.0.1", "meter2@10.0.0.2", "meter3@10.0.0.3"), listed("services"));
        assertEquals(Arrays.asList("10.0.0.1", "10.0.0.2", "10.0.0.3"), listed("addresses"));
    }

    /** Polls until the list holds the expected entries, for at most 15 s. */
    private void awaitListed(List<String> expected) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        // Polls every 200 ms, and the final assert then reports any mismatch left at the deadline.
        while (!listed("services").equals(expected) && System.currentTimeMillis() < deadline)
            Thread.sleep(200);
        assertEquals(expected, listed("services"));
    }

    @Test
    public void listsADeviceOnTheLoopbackUntilItsServiceIsWithdrawn() throws Exception {
        browser = new Browser(null);
        String serviceType = new BrandingManager().getBonjourServiceType();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (JmDNS finder = JmDNS.create(loopback); JmDNS device = JmDNS.create(loopback, "meter1")) {
            finder.addServiceListener(serviceType, browser);
            device.registerService(ServiceInfo.create(serviceType, "Meter One", 80, "test device"));
            // The entry shows the device's host name, meter1, not the service name Meter One.
            awaitListed(Arrays.asList("meter1@127.0.0.1"));
            assertEquals(Arrays.asList("127.0.0.1"), listed("addresses"));

            device.unregisterAllServices();
            awaitListed(Collections.<String>emptyList());
            assertEquals(Collections.emptyList(), listed("addresses"));
        }
    }

    @Test
    public void eachBrandingTakesItsFrameIconFromItsIcoAndTheDefaultKeepsSwingsOwn() throws Exception {
        browser = new Browser(null);
        // The default branding sets no frame icon.
        assertNull(browser.getIconImage());
        for (String brandingId : new String[] {BrandingManager.BRANDING_ID_BCONTROL_FINDER,
                BrandingManager.BRANDING_ID_BEM_FINDER, BrandingManager.BRANDING_ID_TQEM_FINDER}) {
            browser.dispose();
            System.setProperty("application.brandingID", brandingId);
            // The branding property is set before the Browser is built.
            browser = new Browser(null);
            assertEquals(32, browser.getIconImage().getWidth(null));
        }
    }
}
