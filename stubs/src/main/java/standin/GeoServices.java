/*
 * Stand-in for the public geo services that WebSyncClient asks for a player's country (not the
 * real services): one HTTPS server on 127.0.0.1 answers for ipinfo.io, ipwho.is and api.country.is,
 * told apart by the Host header, each in its own answer shape. Answers come from a CSV table of
 * CIDR ranges (range,country code,country name,organisation); an address outside every range gets
 * 404 from each. stubs/start resolves the three names to 127.0.0.1 through a hosts file.
 *
 * Usage: java standin.GeoServices <keystore.p12> <password> <ranges.csv> [port, 443 by default]
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GeoServices {

    private record Range(byte[] network, int bits, String code, String country, String org) {

        boolean contains(byte[] ip) {
            if (ip.length != network.length) return false;
            for (int i = 0; i < bits; i++) {
                int mask = 0x80 >> (i % 8);
                if ((ip[i / 8] & mask) != (network[i / 8] & mask)) return false;
            }
            return true;
        }
    }

    private final List<Range> ranges = new ArrayList<>();

    private GeoServices(Path table) throws IOException {
        for (String line : Files.readAllLines(table)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(",", 4);
            String[] cidr = f[0].split("/");
            ranges.add(new Range(InetAddress.getByName(cidr[0]).getAddress(), Integer.parseInt(cidr[1]), f[1], f[2], f[3]));
        }
    }

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", new GeoServices(Path.of(args[2]))::handle);
        https.start();
        System.out.println("[geo] Geo services stand-in on https://127.0.0.1:" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String ip = ex.getRequestURI().getPath().replaceFirst("^/", "").replaceFirst("/json$", "");
        Range range = find(ip);
        JsonObject body = new JsonObject();
        if (range == null) {
            body.addProperty("error", "not found");
        } else if (host.equals("ipwho.is")) {
            body.addProperty("success", true);
            body.addProperty("country_code", range.code());
            body.addProperty("country", range.country());
            JsonObject connection = new JsonObject();
            connection.addProperty("isp", range.org());
            connection.addProperty("org", range.org());
            body.add("connection", connection);
        } else {
            body.addProperty("country", range.code());
            if (host.equals("ipinfo.io")) body.addProperty("org", range.org());
        }
        System.out.println("[geo] " + host + " " + ip + " -> " + (range == null ? "404" : range.code() + " " + range.org()));
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(range == null ? 404 : 200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** Only literal addresses are looked up, so no name is ever resolved. */
    private Range find(String ip) {
        if (!ip.matches("[0-9.]+|[0-9a-fA-F:]+")) return null;
        try {
            byte[] address = InetAddress.getByName(ip).getAddress();
            return ranges.stream().filter(r -> r.contains(address)).findFirst().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }
}
