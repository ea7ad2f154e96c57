/*
 * Shows a window that looks through JmmDNS for devices announcing the branding's mDNS service
 * type, opens the chosen one in the desktop browser and then exits. startApplication adds the
 * listener and schedules a ScanTimer check five seconds later. serviceAdded resolves each instance
 * on a new thread and keeps it only if the host answers within two seconds. It then adds the
 * instance on the event dispatch thread to the name-sorted list and the parallel address list. The
 * timer retries while nothing is listed and warns once about a firewall, opens a lone device at
 * once, or enables the list when several appear.
 */
package com.talratia.unieq;

import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;
import javax.jmdns.JmmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.sf.image4j.codec.ico.ICODecoder;

public class Browser extends JFrame implements ServiceListener, ServiceTypeListener, ListSelectionListener {

    private static final long serialVersionUID = 5750114542524415107L;
    /**
     * All visible text comes from the "strings" bundle, and getString throws
     * MissingResourceException for a key it lacks.
     */
    private final ResourceBundle fResourceBundle = ResourceBundle.getBundle("strings");
    private JmmDNS jmmdns;
    private DefaultListModel serviceInfos;
    /**
     * Holds "<host>@<address>" strings and is changed only on the event dispatch thread, while its
     * size decides what ScanTimer does.
     */
    private DefaultListModel services;
    /**
     * Stays disabled until ScanTimer finds more than one entry, and only then gets this frame as
     * its selection listener.
     */
    private JList serviceList;
    private JTextArea info;
    /**
     * Runs parallel to services: addresses.get(i) is the host address of list entry i.
     * insertSorted inserts into both at the same index, and serviceRemoved removes from both.
     */
    private ArrayList<String> addresses = new ArrayList<String>();
    /** The host address of each service that serviceAdded handed on, by its mDNS instance name. */
    private HashMap<String, String> serviceAddresses = new HashMap<String, String>();
    private JPanel servicePanel;

    private JLabel title = null;
    private JLabel activityLabel = null;

    /**
     * Starts as true and is cleared by serviceAdded when the "Local Test" instance arrives;
     * nothing sets it back to true.
     */
    private boolean firewallDetected = true;
    /**
     * Limits the firewall dialog to one showing; every later empty round waits three seconds
     * instead.
     */
    private boolean firewallMessageDisplayed = false;
    private BrandingManager brandingManager = null;

    /**
     * A one-shot check that runs on the java.util.Timer thread. Each empty round schedules a fresh
     * instance on the same timer, because a TimerTask that has already been scheduled cannot be
     * scheduled again.
     */
    private class ScanTimer extends TimerTask {

        private Timer fTimer;

        public ScanTimer(Timer timer) {
            fTimer = timer;
        }

        @Override
        public void run() {
            // The indicator is hidden on each check and shown again only when an empty round
            // restarts the scan.
            activityLabel.setVisible(false);
            // No device yet: stop listening, wait, then register again. The modal dialog holds
            // this timer thread until it is dismissed, otherwise a fixed 3000 ms sleep does.
            if (services.size() == 0) {
                title.setText(fResourceBundle.getString("keineBox"));

                try {
                    cancel();
                    unbindNetworkInterfaces();
                    // The dialog appears only while no dummy instance has been seen, and only the
                    // first time.
                    if (firewallDetected && firewallMessageDisplayed == false) {
                        JOptionPane.showMessageDialog(Browser.this, fResourceBundle.getString("firewallGefunden"));
                        firewallMessageDisplayed = true;
                    } else {
                        Thread.sleep(3000);
                    }
                    // The listener is removed before the wait and added back after it, so each
                    // round starts a fresh subscription for the service type.
                    bindToNetworkInterfaces();
                    activityLabel.setVisible(true);
                    title.setText(fResourceBundle.getString("scanLaeuft"));
                    // After the first dialog each empty round takes about 3000 + 5000 = 8000 ms.
                    fTimer.schedule(new ScanTimer(fTimer), new Date(System.currentTimeMillis() + 5000));
                } catch (InterruptedException ex) {
                    Logger.getLogger(Browser.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(Browser.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            // Checked on the event dispatch thread, where the lists are changed, so services and
            // addresses are read in step. openInBrowser exits the process.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    // This also runs after an empty round has scheduled a retry, and acts on
                    // whatever arrived in the meantime. With one entry, openInBrowser ends the
                    // process, so the branch below is not reached.
                    if (services.size() == 1) {
                        openInBrowser(addresses.get(0));
                    }

                    if (services.size() > 1) {
                        serviceList.addListSelectionListener(Browser.this);
                        serviceList.setEnabled(true);
                        title.setText(fResourceBundle.getString("boxAuswaehlen"));
                    }
                }
            });
        }
    };

    /**
     * Builds and shows the frame but starts neither discovery nor the timer. It reads frame.title
     * and frame.version, so Main loads application.properties first.
     */
    Browser(JmmDNS jmmdns) throws IOException {

        // With frame.title "A" and frame.version "B" the title is "A  B", with two spaces between
        // them.
        super(System.getProperty("frame.title", "UNIEQ-Starter") + "  " + System.getProperty("frame.version", ""));
        this.jmmdns = jmmdns;

        brandingManager = new BrandingManager();

        this.services = new DefaultListModel();


        servicePanel = new JPanel();
        servicePanel.setBackground(Color.white);
        servicePanel.setLayout(new GridBagLayout());
        Container content = getContentPane();
        content.setLayout(new GridLayout (1,3));

        // servicePanel rows from the top are heading (0), list panel (1), activity indicator (2)
        // and status text (3). The list row's weighty of 0.9 against 0.1 for each other row gives
        // it most of any extra height.
        GridBagConstraints labelLayoutConstraints = new GridBagConstraints();
        labelLayoutConstraints.gridx = 0;
        labelLayoutConstraints.gridy = 0;
        labelLayoutConstraints.insets = new Insets(2, 2, 2, 2);
        labelLayoutConstraints.weightx = 1.0;
        labelLayoutConstraints.weighty = 0.1;
        labelLayoutConstraints.fill = GridBagConstraints.HORIZONTAL;

        GridBagConstraints scrollPaneLayoutConstraints = new GridBagConstraints();
        scrollPaneLayoutConstraints.gridx = 0;
        scrollPaneLayoutConstraints.gridy = 1;
        scrollPaneLayoutConstraints.insets = new Insets(5, 5, 5, 5);
        scrollPaneLayoutConstraints.weightx = 1.0;
        scrollPaneLayoutConstraints.weighty = 0.9;
        scrollPaneLayoutConstraints.fill = GridBagConstraints.BOTH;

        GridBagConstraints listPanelLayoutConstraints = new GridBagConstraints();
        listPanelLayoutConstraints.gridx = 0;
        listPanelLayoutConstraints.gridy = 1;
        listPanelLayoutConstraints.insets = new Insets(5, 5, 5, 5);
        listPanelLayoutConstraints.weightx = 1.0;
        listPanelLayoutConstraints.weighty = 0.9;
        listPanelLayoutConstraints.fill = GridBagConstraints.BOTH;

        GridBagConstraints activityLabelLayoutConstraints = new GridBagConstraints();
        activityLabelLayoutConstraints.gridx = 0;
        activityLabelLayoutConstraints.gridy = 2;
        activityLabelLayoutConstraints.insets = new Insets(0, 0, 0, 0);
        activityLabelLayoutConstraints.weightx = 1.0;
        activityLabelLayoutConstraints.weighty = 0.1;
        activityLabelLayoutConstraints.fill = GridBagConstraints.HORIZONTAL;

        GridBagConstraints titleLayoutConstraints = new GridBagConstraints();
        titleLayoutConstraints.gridx = 0;
        titleLayoutConstraints.gridy = 3;
        titleLayoutConstraints.insets = new Insets(0, 0, 0, 0);
        titleLayoutConstraints.weightx = 1.0;
        titleLayoutConstraints.weighty = 0.1;
        titleLayoutConstraints.fill = GridBagConstraints.HORIZONTAL;

        // The list panel draws its rounded border in the branding's main colour.
        RoundedRectPanel listPanel = new RoundedRectPanel(brandingManager);
        JLabel label = new JLabel(fResourceBundle.getString("boxenInIhrerUmgebung"));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        servicePanel.add(label, labelLayoutConstraints);

        listPanel.setBackground(Color.white);
        listPanel.setLayout(new GridBagLayout());
        serviceList = new JList(services);
        serviceList.setBorder(null);
        serviceList.setBackground(Color.white);
        serviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        serviceList.setEnabled(false);

        JScrollPane scrollPane = new JScrollPane(serviceList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        listPanel.add(scrollPane, scrollPaneLayoutConstraints);
        scrollPane.setBorder(null);
        scrollPane.setBackground(Color.white);
        servicePanel.add(listPanel, listPanelLayoutConstraints);

        activityLabel = new JLabel();
        ImageIcon icon = new ImageIcon(getClass().getResource("/activity_indicator.gif"));
        activityLabel.setIcon(icon);
        activityLabel.setHorizontalAlignment(SwingConstants.CENTER);
        servicePanel.add(activityLabel, activityLabelLayoutConstraints);

        title = new JLabel(fResourceBundle.getString("scanLaeuft"));
        title.setHorizontalAlignment(SwingConstants.CENTER);
        servicePanel.add(title, titleLayoutConstraints);
        content.add(servicePanel);

        // Closing the window ends the process, which also stops the timer thread and the mDNS
        // listeners.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(300, 250);
        
        // Only non-default brandings get an icon. The .ico may hold several images, and the first
        // one decoded becomes the window icon.
        String appIconResourcePath = brandingManager.createAppIconResourcePathForBranding();
        if (appIconResourcePath != null) {
            InputStream appIconResourceStream = getClass().getResourceAsStream(appIconResourcePath);
            List<BufferedImage> appIconsWithDifferentColorDepth = ICODecoder.read(appIconResourceStream);
            appIconResourceStream.close();
            BufferedImage appIconWithOptimalColorDepth = appIconsWithDifferentColorDepth.get(0);
        	ImageIcon appImageIcon = new ImageIcon(appIconWithOptimalColorDepth);
        	setIconImage(appImageIcon.getImage());
    	}
        
        
        // Centres the frame: a 1920x1080 screen and a 300x250 frame put it at (960-150, 540-125) =
        // (810, 415).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = this.getSize();
        this.setLocation(screenSize.width / 2 - frameSize.width / 2, screenSize.height / 2 - frameSize.height / 2);
        this.setResizable(true);
        setVisible(true);
    }

    /**
     * Main calls this on the event dispatch thread. A bind failure is only logged, and the first
     * check still runs 5000 ms later.
     */
    public void startApplication() {
        try {
            bindToNetworkInterfaces();
        } catch (IOException ex) {
            Logger.getLogger(Browser.class.getName()).log(Level.SEVERE, null, ex);
        }
        Timer timer = new Timer();
        timer.schedule(new ScanTimer(timer), new Date(System.currentTimeMillis() + 5000));
    }

    /**
     * Called at start and again on every empty-scan retry; it registers the type before adding
     * this frame as a listener for it.
     */
    private void bindToNetworkInterfaces() throws IOException {
        assert jmmdns != null;
        jmmdns.registerServiceType(brandingManager.getBonjourServiceType());
        jmmdns.addServiceListener(brandingManager.getBonjourServiceType(), this);
    }

    /**
     * Only the listener is removed: the service type stays registered, and bindToNetworkInterfaces
     * adds the listener back.
     */
    private void unbindNetworkInterfaces() {
        assert jmmdns != null;
        jmmdns.removeServiceListener(brandingManager.getBonjourServiceType(), Browser.this);
    }

    /**
     * getServiceInfo and isReachable block, so each event gets its own thread and only the list
     * update goes to the event dispatch thread.
     */
    public void serviceAdded(ServiceEvent event) {
        final String serviceName = event.getName();
       
        // Seeing our own dummy service means mDNS traffic gets through
        if(serviceName != null && serviceName.startsWith("Local Test")) {
        	firewallDetected = false;
        	System.out.println("No Firewall detected");
        	return;
        }
        
        final String bonjourServiceType = brandingManager.getBonjourServiceType();
        new Thread() {

            @Override
            public void run() {
                ServiceInfo info = event.getDNS().getServiceInfo(bonjourServiceType, serviceName);
                // Without a resolved address there is nothing to list or open.
                if (info == null || info.getHostAddresses().length == 0) {
                    Logger.getLogger(Browser.class.getName()).log(Level.WARNING, "No address resolved for {0}", serviceName);
                    return;
                }
                // The listed address is the first host address; the reachability probe below uses
                // the first InetAddress.
                String address = info.getHostAddresses()[0];
                String serverFullyQualifiedName = info.getServer();
                String[] serverFullyQualifiedNameParts = serverFullyQualifiedName.split("\\.");
                // The display name is the first label of the server name, so "meter-01.local."
                // gives "meter-01". The instance name is used only when splitting yields no parts.
                final String userFriendlyServiceName = (serverFullyQualifiedNameParts.length > 0) ? serverFullyQualifiedNameParts[0] : serviceName;
                try {
                    // The probe times out after 2000 ms. An unreachable host is dropped without a
                    // log entry, and this event does not retry it.
                    if (info.getInetAddresses()[0].isReachable(2000)) {
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                // insertSorted may drop the entry as a duplicate, yet the name is
                                // still mapped to the address.
                                insertSorted(services, userFriendlyServiceName, address);
                                serviceAddresses.put(serviceName, address);
                            }
                        });
                    }
                } catch (IOException ex) {
                    Logger.getLogger(Browser.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.start();
    }

    /**
     * Runs on a JmmDNS thread and defers the removal to the event dispatch thread, where both
     * lists are edited.
     */
    public void serviceRemoved(ServiceEvent event) {
        final String name = event.getName();
        System.out.println("REMOVE: " + name);
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // The list shows "<host>@<address>", not the instance name, so the entry is found
                // by the address that serviceAdded recorded for this name.
                int index = addresses.indexOf(serviceAddresses.remove(name));
                // The index is -1 for a name that was never mapped (unresolved, unreachable or the
                // dummy), so nothing is removed.
                if (index >= 0) {
                    services.remove(index);
                    addresses.remove(index);
                }
            }
        });
    }

    /**
     * Left empty because serviceAdded resolves through getServiceInfo itself.
     */
    public void serviceResolved(ServiceEvent event) {
    }

    public void serviceTypeAdded(ServiceEvent event) {
    }

    /**
     * Keeps the entries in case-insensitive order of their host part, with services and addresses
     * at the same indexes. A repeated address, or a host name equal to a listed one ignoring case,
     * is dropped.
     */
    void insertSorted(DefaultListModel model, String serviceName, String ipAddress) {
        assert SwingUtilities.isEventDispatchThread();
        assert model != null;
        assert serviceName != null;
        assert ipAddress != null;

        String displayedListItemName = serviceName + "@" + ipAddress;
        System.out.println("Insert: " + displayedListItemName + " " + addresses);
        for (String knownAddress : addresses) {
            if (knownAddress.equals(ipAddress)) {
                return;
            }
        }
        // Inserts before the first listed name that sorts after the new one. With "alpha" and
        // "gamma" listed, "Beta" compares above "alpha" and below "gamma", so it goes to index 1.
        int n = model.getSize();
        for (int i = 0; i < n; i++) {
            String displayedListItemNameAtPositionI = (String) model.elementAt(i);
            String displayedServiceNameAtPositionI = displayedListItemNameAtPositionI.split("\\@")[0];
            int result = serviceName.compareToIgnoreCase(displayedServiceNameAtPositionI);
            if (result == 0) {
                return;
            }
            if (result < 0) {
                model.add(i, displayedListItemName);
                addresses.add(i, ipAddress);
                return;
            }
        }
        // Reached when the list is empty or every listed name sorts before the new one.
        model.addElement(displayedListItemName);
        addresses.add(ipAddress);
    }

    /**
     * Attached only once ScanTimer sees more than one entry. It waits for the final selection
     * event, then opens the address at the selected index, which ends the process.
     */
    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting() == false) {
            if (e.getSource() == serviceList) {
                int index = serviceList.getSelectedIndex();
                String address = addresses.get(index);
                if (address == null) {
                    info.setText("");
                } else {
                    openInBrowser(address);
                }
            }
        }
    }
    
    void openInBrowser(String address) {
        Desktop desktop = Desktop.getDesktop();
        if (!desktop.isSupported(Desktop.Action.BROWSE)) {
            System.err.println("Desktop doesn't support the browse action (fatal)");
            System.exit(1);
        }

        try {
            URI uri = new URI("http://" + address);
            desktop.browse(uri);
        } catch (URISyntaxException ex) {
            Logger.getLogger(Browser.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Browser.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.exit(0);
    }

	@Override
	public void subTypeForServiceTypeAdded(ServiceEvent event) {
	}
	
	/**
	 * Registers an instance named "Local Test" of the branding's service type at port 80, on a
	 * separate JmDNS bound to the local host address. If mDNS traffic reaches this process,
	 * serviceAdded sees the instance and clears firewallDetected.
	 */
	public void startDummyMdnsServiceForFirewallDetection() throws UnknownHostException, IOException {
		JmDNS local = JmDNS.create(InetAddress.getLocalHost());
		ServiceInfo info = ServiceInfo.create(brandingManager.getBonjourServiceType(),"Local Test",80,0,0,"info=Bla");
		local.registerService(info);
	}
}
