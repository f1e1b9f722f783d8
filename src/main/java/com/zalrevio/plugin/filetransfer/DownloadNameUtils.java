/*
 * Derives a local file name for a download from an OkHttp response's headers and the request URL.
 * getFilename takes the Content-Disposition name when there is one, or else a name cut from the
 * URL. It then lets wrapSuffix add an extension from Content-Type, URL-decodes the result and
 * keeps only its last path segment. Whenever a step leaves nothing, it falls back to the current
 * time in milliseconds. hasFileExtension is a separate check on the final segment of a path.
 */
package com.zalrevio.plugin.filetransfer;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;

class DownloadNameUtils {

    /**
     * Keys must equal a Content-Type header value exactly, and the values also serve as the list
     * of suffixes that make wrapSuffix leave a name alone.
     */
    private final static Map<String, String> CONTENT_TYPE_AND_SUFFIXES = new HashMap<String, String>() {{
        put("application/msword", ".doc");
        put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", ".docx");
        put("application/vnd.openxmlformats-officedocument.wordprocessingml.template", ".dotx");
        put("application/vnd.ms-word.document.macroEnabled.12", ".docm");
        put("application/vnd.ms-word.template.macroEnabled.12", ".dotm");
        put("application/vnd.ms-excel", ".xls");
        put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ".xlsx");
        put("application/vnd.openxmlformats-officedocument.spreadsheetml.template", ".xltx");
        put("application/vnd.ms-excel.sheet.macroEnabled.12", ".xlsm");
        put("application/vnd.ms-excel.template.macroEnabled.12", ".xltm");
        put("application/vnd.ms-excel.addin.macroEnabled.12", ".xlam");
        put("application/vnd.ms-excel.sheet.binary.macroEnabled.12", ".xlsb");
        put("application/vnd.ms-powerpoint", ".ppt");
        put("application/vnd.openxmlformats-officedocument.presentationml.presentation", ".pptx");
        put("application/vnd.openxmlformats-officedocument.presentationml.template", ".potx");
        put("application/vnd.openxmlformats-officedocument.presentationml.slideshow", ".ppsx");
        put("application/vnd.ms-powerpoint.addin.macroEnabled.12", ".ppam");
        put("application/vnd.ms-powerpoint.presentation.macroEnabled.12", ".pptm");
        put("application/vnd.ms-powerpoint.slideshow.macroEnabled.12", ".ppsm");
        put("application/zip", ".zip");
        put("application/x-tar", ".tar");
        put("application/pdf", ".pdf");
    }};

    private DownloadNameUtils() {
    }

    public static String getFilename(Headers headers, String url) {
        String filename;
        String headerFilename = getHeaderFilenameByContentDisposition(headers);
        if (TextUtils.isEmpty(headerFilename)) {
            filename = getFilenameByUrl(url);
        } else {
            filename = headerFilename;
        }
        // Runs before decoding, so the suffix test sees the still-encoded name.
        filename = wrapSuffix(filename, headers);
        // wrapSuffix returns null for an empty name, and this fallback catches it.
        if (TextUtils.isEmpty(filename)) {
            filename = System.currentTimeMillis() + "";
        }
        try {
            // URLDecoder follows form encoding, so "+" becomes a space. A name it cannot decode,
            // such as "100%.pdf", stays as it is.
            filename = URLDecoder.decode(filename, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // The cut happens after decoding, so an encoded separator also splits: "a%2Fb.pdf" ends as
        // "b.pdf".
        filename = getLastPathSegment(filename);
        // Catches both an empty segment, as from a name ending in "/", and the null that
        // getLastPathSegment returns for "." or "..".
        if (TextUtils.isEmpty(filename)) {
            filename = System.currentTimeMillis() + "";
        }
        return filename;
    }

    private static String getLastPathSegment(String filename) {
        // lastIndexOf gives -1 when neither separator occurs, so the +1 starts at 0 and the whole
        // name is kept; "a/b\\c.pdf" gives "c.pdf".
        String name = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
        if (".".equals(name) || "..".equals(name)) {
            return null;
        }
        return name;
    }

    private static String getHeaderFilenameByContentDisposition(Headers headers) {
        String contentDisposition = headers.get("Content-Disposition");
        if (contentDisposition != null) {
            // Quotes are stripped from the whole header first, so attachment; filename="a.pdf"
            // becomes attachment; filename=a.pdf.
            contentDisposition = contentDisposition.replaceAll("\"", "");
            int successIndex = contentDisposition.indexOf("filename=");
            if (successIndex != -1) {
                // 9 is the length of "filename=", and the name runs from there to the end of the
                // header value, along with any text that follows it.
                return contentDisposition.substring(successIndex + 9, contentDisposition.length());
            } else {
                // Reached only when no plain "filename=" occurs, because the asterisk breaks that
                // match; 10 is the length of "filename*=".
                int successUtfIndex = contentDisposition.indexOf("filename*=");
                if (successUtfIndex != -1) {
                    // 形如 filename*=UTF-8''xxx 时去掉编码前缀
                    String utf8Name = contentDisposition.substring(successUtfIndex + 10, contentDisposition.length());
                    if (utf8Name.startsWith("UTF-8''")) {
                        // 7 is the length of "UTF-8''"; the percent-encoded rest, such as
                        // "a%20b.pdf", is decoded later in getFilename.
                        return utf8Name.substring(7, utf8Name.length());
                    } else {
                        return utf8Name;
                    }
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    private static String getFilenameByUrl(String downloadUrl) {
        String[] urlFileNames = downloadUrl.split("/");
        for (String urlFileName : urlFileNames) {
            if (urlFileName.contains(("?"))) {
                int qmIndex = urlFileName.indexOf("?");
                if (qmIndex != -1) {
                    return urlFileName.substring(0, qmIndex);
                }
            }
        }
        String fileName = null;
        // Without any "?", the last part is used; an empty URL splits to one empty part and
        // returns "".
        if (urlFileNames.length > 0) {
            fileName = urlFileNames[urlFileNames.length - 1];
        }
        return fileName;
    }

    private static String wrapSuffix(String filename, Headers headers) {
        if (TextUtils.isEmpty(filename)) {
            return null;
        }
        boolean find = false;
        // Uses contains, not endsWith, so a suffix anywhere counts: "report.docx" matches ".doc"
        // and "a.pdf.bak" matches ".pdf", and neither name gets a suffix added.
        for (String suffix : CONTENT_TYPE_AND_SUFFIXES.values()) {
            if (filename.contains(suffix)) {
                find = true;
                break;
            }
        }
        if (!find) {
            String contentType = headers.get("Content-Type");
            if (contentType != null) {
                // Only quotes are removed, so a value with parameters such as "application/pdf;
                // charset=binary" finds no key and the name stays unchanged; "report" with
                // "application/pdf" becomes "report.pdf".
                String pureType = contentType.replaceAll("\"", "");
                String suffix = CONTENT_TYPE_AND_SUFFIXES.get(pureType);
                if (!TextUtils.isEmpty(suffix)) {
                    filename += suffix;
                }
            }
        }
        return filename;
    }

    public static boolean hasFileExtension(String filePath) {
        // The dot must come after the last separator and must not be the final character:
        // "a/b.txt" gives true, while "a.b/c" and "file." give false. With no dot at all, -1 never
        // exceeds a separator index of at least -1.
        int lastDotPosition = filePath.lastIndexOf('.');
        if (lastDotPosition > Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'))
                && lastDotPosition < (filePath.length() - 1)) {
            return true;
        } else {
            return false;
        }
    }
}
