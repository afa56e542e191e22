/*
 * Stand-in for the app's image server, which can't be had here. JDK only.
 * It serves the paintings of a spaces folder: each subfolder is a space, each file in it one
 * painting whose file name is its code. It paints nothing itself.
 *
 *   java stubs/ImageServer.java <spaces folder> [port]
 *
 * It reads the multipart POST that NetworkTask sends (part "file": the operator as its file name,
 * the gzipped data as its body; part "fpath_info": the user) and answers as the app expects:
 * get_spaces, giveMeMore_v2, rate_v2 (kept, and appended to ratings.txt in the spaces folder) and
 * the crash report (appended to crashes.txt there).
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class ImageServer {

    // the app's delimiters (Jutil)
    static final String DELIM_METADATA = "~";
    static final String DELIM_TRACK = ";";
    static final String ALL_DONE = "ALL DONE!";

    private final File spaces;
    /** Per user and space: the codes sent, and the codes rated. */
    private final Map<String, Set<String>> sent = new HashMap<>();
    private final Map<String, Set<String>> rated = new HashMap<>();

    ImageServer(File spaces) {
        this.spaces = spaces;
    }

    public static HttpServer start(File spaces, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new ImageServer(spaces)::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8390);
        System.out.println("image server stand-in: serving " + args[0]);
    }

    private void handle(HttpExchange ex) throws IOException {
        String operator = null, user = null, data = null;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : raw.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd);
            byte[] body = part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            String name = find("; name=\"([^\"]*)\"", head);
            if ("file".equals(name)) {
                operator = find("filename=\"([^\"]*)\"", head);
                data = new String(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(), StandardCharsets.UTF_8);
            } else if ("fpath_info".equals(name)) {
                user = new String(body, StandardCharsets.UTF_8);
            }
        }

        Headers headers = ex.getResponseHeaders();
        byte[] reply = new byte[0];
        if ("get_spaces".equals(operator)) {
            List<String> records = new ArrayList<>();
            for (File space : spaceFolders()) {
                int covered = codes(rated, user, space.getName()).size();
                records.add(space.getName() + DELIM_TRACK + covered + DELIM_TRACK + (images(space).size() - covered));
            }
            reply = String.join(DELIM_METADATA, records).getBytes(StandardCharsets.UTF_8);
        } else if ("giveMeMore_v2".equals(operator)) {
            reply = nextImage(user, data, headers);
        } else if ("rate_v2".equals(operator)) {
            String[] fields = data.split(DELIM_METADATA);
            codes(rated, user, fields[0]).add(fields[2]);
            append("ratings.txt", user + "\t" + fields[0] + "\t" + fields[1] + "\t" + fields[2] + "\n");
        } else if (("s" + DELIM_METADATA + "crash").equals(operator)) {
            append("crashes.txt", user + "\t" + data + "\n");
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        headers.set("greenlight", "allOK");
        ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The first image of the space not yet sent to the user, or ALL_DONE and no image. */
    private byte[] nextImage(String user, String spaceName, Headers headers) throws IOException {
        Set<String> sentCodes = codes(sent, user, spaceName);
        List<File> left = new ArrayList<>();
        for (File image : images(new File(spaces, spaceName))) {
            if (!sentCodes.contains(image.getName())) left.add(image);
        }
        headers.set("nmb_covered", String.valueOf(codes(rated, user, spaceName).size()));
        if (left.isEmpty()) {
            headers.set("fn_img", ALL_DONE);
            headers.set("nmb_remaining", "0");
            headers.set("suggested", "no");
            return ALL_DONE.getBytes(StandardCharsets.UTF_8);
        }
        File image = left.get(0);
        sentCodes.add(image.getName());
        headers.set("fn_img", image.getName());
        headers.set("nmb_remaining", String.valueOf(left.size() - 1));
        headers.set("suggested", image.getName().startsWith("suggested") ? "yes" : "no");
        return Files.readAllBytes(image.toPath());
    }

    private List<File> spaceFolders() {
        return sorted(spaces.listFiles(File::isDirectory));
    }

    private static List<File> images(File space) {
        return sorted(space.listFiles(f -> f.isFile() && !f.getName().startsWith(".")));
    }

    private static List<File> sorted(File[] files) {
        if (files == null) return new ArrayList<>();
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    private static Set<String> codes(Map<String, Set<String>> map, String user, String space) {
        return map.computeIfAbsent(user + DELIM_METADATA + space, k -> new HashSet<>());
    }

    private void append(String fileName, String line) throws IOException {
        Files.write(new File(spaces, fileName).toPath(), line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }
}
