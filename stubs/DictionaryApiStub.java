// Stand-in for the dictionary API that PronunciationHelper calls: a small replacement server for
// this app, not the real service. From the project root: java stubs/DictionaryApiStub.java PORT
// It serves on 127.0.0.1:PORT:
//   GET /api/v2/entries/en/{word}  a word of src/main/assets/dict.txt: a JSON array whose first
//                                  entry's phonetics hold an audio URL on this server; else 404
//   GET /audio/{word}.wav          a short placeholder clip made for that word, a tone per letter
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

public class DictionaryApiStub {
    private static final String ENTRIES = "/api/v2/entries/en/";
    private static final String AUDIO = "/audio/";

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Set<String> words = new HashSet<>();
        for (String line : Files.readAllLines(Path.of("src/main/assets/dict.txt"), UTF_8)) {
            // The same form as the app's parser: an optional number, then "word - meaning".
            String[] parts = line.trim().replaceFirst("^\\d+\\.?\\s*", "").split(" - ");
            if (parts.length >= 2) words.add(parts[0].trim().toLowerCase());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(ENTRIES, exchange -> {
            String word = wordAfter(exchange, ENTRIES, "");
            if (!words.contains(word)) {
                send(exchange, 404, "application/json", "{\"title\":\"No Definitions Found\"}".getBytes(UTF_8));
                return;
            }
            String audio = "http://127.0.0.1:" + port + AUDIO + word + ".wav";
            String json = "[{\"word\":\"" + word + "\",\"phonetics\":[{\"text\":\"\",\"audio\":\"" + audio + "\"}]}]";
            send(exchange, 200, "application/json", json.getBytes(UTF_8));
        });
        server.createContext(AUDIO, exchange -> {
            String word = wordAfter(exchange, AUDIO, ".wav");
            if (words.contains(word)) send(exchange, 200, "audio/wav", clip(word));
            else send(exchange, 404, "text/plain", "not found".getBytes(UTF_8));
        });
        server.start();
        System.out.println("Dictionary API stand-in on http://127.0.0.1:" + port + " (" + words.size() + " words)");
    }

    private static String wordAfter(HttpExchange exchange, String prefix, String suffix) {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), UTF_8).substring(prefix.length());
        return (path.endsWith(suffix) ? path.substring(0, path.length() - suffix.length()) : path).toLowerCase();
    }

    /** A 16-bit mono WAV at 8 kHz: a tenth of a second of tone for each letter, its pitch from the letter. */
    private static byte[] clip(String word) {
        int rate = 8000, perLetter = rate / 10, dataSize = word.length() * perLetter * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(UTF_8)).putInt(36 + dataSize).put("WAVEfmt ".getBytes(UTF_8))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(UTF_8)).putInt(dataSize);
        for (char c : word.toCharArray()) {
            double frequency = 300 + (c % 26) * 40;
            for (int i = 0; i < perLetter; i++) {
                wav.putShort((short) (8000 * Math.sin(2 * Math.PI * frequency * i / rate)));
            }
        }
        return wav.array();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
