/*
 * Stand-in for a metering device, for trying the finder without real hardware. It is not part of
 * the program. It advertises one mDNS service of the finder's type under the given host name and
 * address, and serves a small HTTP page there that names the device, as the finder opens
 * http://<address>. Stopping it (Ctrl-C or SIGTERM) withdraws the service.
 *
 * Run: java -cp target/unieq-finder.jar stubs/MeteringDevice.java <host name> <address> [<service type>]
 */
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import com.sun.net.httpserver.HttpServer;

public class MeteringDevice {

    public static void main(String[] args) throws Exception {
        String hostName = args[0];
        InetAddress address = InetAddress.getByName(args[1]);
        String serviceType = args.length > 2 ? args[2] : "_ieqbox-http._tcp.local.";

        byte[] page = ("<html><body><h1>Metering device " + hostName + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        http.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        http.start();

        JmDNS jmdns = JmDNS.create(address, hostName);
        jmdns.registerService(ServiceInfo.create(serviceType, hostName, 80, "metering device " + hostName));
        System.out.println(hostName + " advertises " + serviceType + " on " + address.getHostAddress());

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            jmdns.unregisterAllServices();
            http.stop(0);
        }));
    }
}
