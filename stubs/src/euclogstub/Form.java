/*
 * Parses a request body into text fields and file parts. parse sends a body whose Content-Type
 * starts with multipart/ and has a boundary to the multipart splitter, and treats any other body
 * as URL-encoded pairs. The splitter walks the body by searching for the boundary bytes, cuts each
 * part at its blank line, and files a part under files when its Content-Disposition carries a
 * filename. A later duplicate name overwrites an earlier one.
 */
package euclogstub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Поля формы из тела запроса: multipart/form-data (как шлёт OkHttp MultipartBody)
 * или application/x-www-form-urlencoded. Текстовые поля — в [fields], файлы — в [files].
 */
final class Form {
    /** Файл формы: имя файла и байты. */
    static final class Part {
        final String fileName;
        final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    final Map<String, String> fields = new LinkedHashMap<>();
    final Map<String, Part> files = new LinkedHashMap<>();

    String field(String name) {
        String v = fields.get(name);
        return v == null ? "" : v;
    }

    /** Разбирает тело по Content-Type; непонятное тело даёт пустую форму. */
    static Form parse(String contentType, byte[] body) {
        Form form = new Form();
        String ct = contentType == null ? "" : contentType;
        if (ct.toLowerCase().startsWith("multipart/")) {
            String boundary = param(ct, "boundary");
            if (boundary != null) form.multipart(body, boundary);
        } else {
            String text = new String(body, StandardCharsets.UTF_8);
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                form.fields.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private void multipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            // "--" после разделителя — конец формы
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') return;
            start = skipLine(body, start);
            int next = indexOf(body, delim, start);
            if (next < 0) return;
            // часть: заголовки, пустая строка, данные, CRLF перед следующим разделителем
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || headersEnd > next) return;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int dataStart = headersEnd + 4;
            int dataEnd = next - 2;
            if (dataEnd < dataStart) dataEnd = dataStart;
            byte[] data = new byte[dataEnd - dataStart];
            System.arraycopy(body, dataStart, data, 0, data.length);
            String name = null;
            String fileName = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    name = param(line, "name");
                    fileName = param(line, "filename");
                }
            }
            if (name != null) {
                if (fileName != null) files.put(name, new Part(fileName, data));
                else fields.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    /** Значение параметра заголовка: name="x" или name=x. */
    static String param(String header, String key) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq < 0 || !p.substring(0, eq).trim().equalsIgnoreCase(key)) continue;
            String v = p.substring(eq + 1).trim();
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
            // OkHttp пишет кавычку в имени файла как %22
            return v.replace("%22", "\"");
        }
        return null;
    }

    private static int skipLine(byte[] b, int from) {
        for (int k = from; k + 1 < b.length; k++) {
            if (b[k] == '\r' && b[k + 1] == '\n') return k + 2;
        }
        return b.length;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int k = Math.max(from, 0); k + needle.length <= hay.length; k++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[k + j] != needle[j]) continue outer;
            }
            return k;
        }
        return -1;
    }
}
