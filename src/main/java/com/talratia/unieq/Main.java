/*
 * Starts the finder. It sets the system look and feel, logging any failure, and copies
 * /application.properties into the system properties. It then builds the Browser, registers the
 * firewall-test service and starts discovery on the event dispatch thread.
 */
package com.talratia.unieq;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.JmmDNS;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Main {

    public static void main(String[] argv) throws IOException {
        
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            Logger.getLogger(Main.class.getName()).log(Level.INFO, null, ex);
        }
                
        try (InputStream stream = Main.class.getResourceAsStream("/application.properties")) {
            if(stream!=null) {
                Properties properties = new Properties();
                properties.load(stream);
                // This must come before the Browser constructor, which reads
                // application.brandingID, frame.title and frame.version from these properties.
                System.getProperties().putAll(properties);
            } else {
                System.setProperty("frame.title", "UNIEQ-Finder");
            }
        }
        final Browser browser = new Browser(JmmDNS.Factory.getInstance());
        browser.startDummyMdnsServiceForFirewallDetection();
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                browser.startApplication();
            }
        });
    }
}
