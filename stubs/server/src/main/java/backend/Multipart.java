package backend;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Splits a multipart/form-data body into text parameters and files. */
final class Multipart {

    private Multipart() {
    }

    static void parse(byte[] body, String contentType, Exchange ex) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return;
        }
        String boundary = contentType.substring(b + 9).replace("\"", "").trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the boundary line
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int end = next - 2; // the CRLF before the next boundary
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
            String name = attr(head, "name");
            String file = attr(head, "filename");
            if (name != null) {
                if (file != null) {
                    ex.files.put(name, content);
                    ex.fileNames.put(name, file);
                } else {
                    ex.params.put(name, new String(content, StandardCharsets.UTF_8));
                    ex.partValues.computeIfAbsent(name, k -> new java.util.ArrayList<String>()).add(ex.params.get(name));
                }
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        int i = head.indexOf(key + "=\"");
        while (i > 0 && Character.isLetter(head.charAt(i - 1))) {
            i = head.indexOf(key + "=\"", i + 1);
        }
        if (i < 0) {
            return null;
        }
        int s = i + key.length() + 2;
        return head.substring(s, head.indexOf('"', s));
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
