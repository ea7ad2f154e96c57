/*
 * Chooses per-build presentation settings from the system property application.brandingID, which
 * is read once when the object is built: the main colour, the window icon resource and the mDNS
 * service type to browse. Each of the three named IDs gets its own colour and service type. The
 * default ID and any unknown value get the default colour and service type. IDs are compared with
 * exact, case-sensitive equals.
 */
package com.talratia.unieq;

import java.awt.Color;

public class BrandingManager {
    public static final String BRANDING_ID_DEFAULT = "";
    public static final String BRANDING_ID_BCONTROL_FINDER = "B-control-Finder";
    public static final String BRANDING_ID_BEM_FINDER = "Busch-EnergyMonitor-Finder";
    public static final String BRANDING_ID_TQEM_FINDER = "TQ-EnergyManager-Finder";
    private String _brandingId = BrandingManager.BRANDING_ID_DEFAULT;

    public BrandingManager() {
        // When the property is unset the default ID is used, so isDefaultBrandingInUse returns
        // true and no icon path is built.
        String brandingId = System.getProperty("application.brandingID", BRANDING_ID_DEFAULT);
        setBrandingId(brandingId);
    }

    public String getBrandingId() {
        return _brandingId;
    }

    private void setBrandingId(String brandingId) {
        assert brandingId != null;
        _brandingId = brandingId;
    }

    /**
     * Returns a new Color on each call, and only an exact match with one of the three named IDs
     * moves it away from the default colour.
     */
    public Color getMainColor() {
        Color BRANDING_ID_DEFAULT_MAIN_COLOR = new Color(0x95BD39);
        if (getBrandingId().equals(BRANDING_ID_BCONTROL_FINDER))
            return new Color(0x4A4C4E);
        else if (getBrandingId().equals(BRANDING_ID_BEM_FINDER))
            return new Color(0x425268);
        else if (getBrandingId().equals(BRANDING_ID_TQEM_FINDER))
            return new Color(0xB1B1AA);
        else
            return BRANDING_ID_DEFAULT_MAIN_COLOR;
    }

    public Boolean isDefaultBrandingInUse() {
    	return getBrandingId().equals(BrandingManager.BRANDING_ID_DEFAULT);
    }

    /**
     * Returns null for the default ID, otherwise a classpath-root path, so an ID "Foo" gives
     * "/Foo.ico". Unknown IDs also get a path, so the matching .ico must be on the classpath for
     * any non-default ID.
     */
    public String createAppIconResourcePathForBranding() {
        if (isDefaultBrandingInUse())
            return null;
    	String resourceFileName = getBrandingId().concat(".ico");
    	String resourcePath = "/".concat(resourceFileName);
        assert resourcePath != null;
    	return resourcePath;
    }
    
    /**
     * Browser uses this for binding, unbinding, resolving and the dummy service, so all of them
     * agree: the ID is fixed after construction because setBrandingId is private.
     */
    public String getBonjourServiceType() {
    	String BONJOUR_SERVICE_TYPE_IEQ_METERING_API = "_ieqbox-http._tcp.local.";
    	String BONJOUR_SERVICE_TYPE_TQEM_METERING_API = "_unieq-metering._tcp.local.";
    	String BONJOUR_SERVICE_TYPE_BCONTROL_METERING_API = "_b-control-metering._tcp.local.";
    	String BONJOUR_SERVICE_TYPE_BEM_METERING_API = "_bje-metering._tcp.local.";
    	String BONJOUR_SERVICE_TYPE_ABB_METERING_API = "_abb-metering._tcp.local.";
    	String BONJOUR_SERVICE_TYPE_DEFAULT_METERING_API = BONJOUR_SERVICE_TYPE_IEQ_METERING_API;
    	
        if (getBrandingId().equals(BRANDING_ID_BCONTROL_FINDER))
            return BONJOUR_SERVICE_TYPE_BCONTROL_METERING_API;
        else if (getBrandingId().equals(BRANDING_ID_BEM_FINDER))
            return BONJOUR_SERVICE_TYPE_BEM_METERING_API;
        else if (getBrandingId().equals(BRANDING_ID_TQEM_FINDER))
            return BONJOUR_SERVICE_TYPE_TQEM_METERING_API;
        else
            return BONJOUR_SERVICE_TYPE_DEFAULT_METERING_API;
    }
}
