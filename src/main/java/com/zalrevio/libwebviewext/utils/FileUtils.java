/*
 * Static helpers for the download screen: an icon for a file name's extension, a file name from a
 * Content-Disposition header, a MIME type guess, a shareable Uri for a local file, and an MD5
 * check of a file against a header value. The extension table is filled once in the static block
 * and read only by getFileIcon. verifyFile chains getFileMD5, base64ToHex and bytesToHex, so a
 * header given either as a Base64 digest or as hex can match. getUriForFile, getFileMD5 and
 * generateMD5 catch their exceptions, log them and return null.
 */
package com.zalrevio.libwebviewext.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.zalrevio.libwebviewext.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文件操作工具类
 */
public class FileUtils {

    /**
     * Keys are lower-case extensions without the dot; getFileIcon lower-cases its input before
     * lookup, so new keys must be lower-case too.
     */
    private static final Map<String, Integer> fileIconMap = new HashMap<>();

    private static final String TAG = "FileUtil";

    static {
        fileIconMap.put("txt", R.drawable.ext_file_txt);
        fileIconMap.put("pdf", R.drawable.ext_file_pdf);
        fileIconMap.put("docx", R.drawable.ext_file_word);
        fileIconMap.put("doc", R.drawable.ext_file_word);
        fileIconMap.put("ppt", R.drawable.ext_file_ppt);
        fileIconMap.put("pptx", R.drawable.ext_file_ppt);
        fileIconMap.put("xls", R.drawable.ext_file_excel);
        fileIconMap.put("xlsx", R.drawable.ext_file_excel);
        fileIconMap.put("wav", R.drawable.ext_file_audio);
        fileIconMap.put("mp3", R.drawable.ext_file_audio);
        fileIconMap.put("wma", R.drawable.ext_file_audio);
        fileIconMap.put("rar", R.drawable.ext_file_rar);
        fileIconMap.put("zip", R.drawable.ext_file_rar);
        fileIconMap.put("jar", R.drawable.ext_file_rar);
        fileIconMap.put("7z", R.drawable.ext_file_rar);
        fileIconMap.put("jpg", R.drawable.ext_file_image);
        fileIconMap.put("png", R.drawable.ext_file_image);
        fileIconMap.put("svg", R.drawable.ext_file_image);
        fileIconMap.put("webp", R.drawable.ext_file_image);
        fileIconMap.put("mp4", R.drawable.ext_file_video);
        fileIconMap.put("mpeg4", R.drawable.ext_file_video);
        fileIconMap.put("avi", R.drawable.ext_file_video);
        fileIconMap.put("asf", R.drawable.ext_file_video);
        fileIconMap.put("mkv", R.drawable.ext_file_video);
        fileIconMap.put("wmv", R.drawable.ext_file_video);
        fileIconMap.put("rm", R.drawable.ext_file_video);
        fileIconMap.put("mov", R.drawable.ext_file_video);
        fileIconMap.put("rmvb", R.drawable.ext_file_video);
        fileIconMap.put("m4v", R.drawable.ext_file_video);
        fileIconMap.put("flv", R.drawable.ext_file_video);
    }

    private FileUtils() {
    }

    /**
     * Uses binary units with one decimal in the default locale: 1536 gives "1.5 KB" and 1048576
     * gives "1.0 MB", while anything below 1024 is shown as a raw count with "B".
     */
    public static String formatFileSize(long sizeInBytes) {
        if (sizeInBytes >= (1L << 30)) {
            double sizeInGB = sizeInBytes / (double) (1L << 30);
            return String.format(Locale.getDefault(), "%.1f GB", sizeInGB);
        } else if (sizeInBytes >= (1L << 20)) {
            double sizeInMB = sizeInBytes / (double) (1L << 20);
            return String.format(Locale.getDefault(), "%.1f MB", sizeInMB);
        } else if (sizeInBytes >= 1L << 10) {
            double sizeInKB = sizeInBytes / (double) (1L << 10);
            return String.format(Locale.getDefault(), "%.1f KB", sizeInKB);
        } else {
            return sizeInBytes + " B";
        }
    }

    public static int getFileIcon(String fileName) {
        // Null or empty names get the generic icon, as does any extension missing from the table.
        if (TextUtils.isEmpty(fileName)) {
            return R.drawable.ext_file_other;
        }
        // 获取文件后缀名
        String fileExtension = getFileExtension(fileName).toLowerCase();
        // 查找映射表中的图标资源
        Integer iconResId = fileIconMap.get(fileExtension);
        if (iconResId == null) {
            // 默认图标
            return R.drawable.ext_file_other;
        }
        return iconResId;
    }

    private static String getFileExtension(String fileName) {
        // Only the text after the last dot counts, so "a.tar.gz" gives "gz", and a name without a
        // dot gives an empty string that matches no key.
        int lastIndex = fileName.lastIndexOf('.');
        if (lastIndex == -1) {
            return "";
        }
        return fileName.substring(lastIndex + 1);
    }

    // 解析content-disposition中的文件名
    public static String getFileNameFromContentDisposition(String contentDisposition) {
        if (contentDisposition == null) {
            return null;
        }

        // Matches whichever of filename= or filename*= appears first, taking everything up to the
        // next ';' but the quotes around a quoted name.
        String regex = "filename\\*?=\"?([^;\"]+)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(contentDisposition);

        if (matcher.find()) {
            String fileNameStr = matcher.group(1);
            if (fileNameStr != null) {
                // Removes the charset prefix used with filename*=, so utf-8''report%20v2.pdf
                // becomes report%20v2.pdf before decoding.
                if (fileNameStr.toLowerCase().startsWith("utf-8''")) {
                    fileNameStr = fileNameStr.substring(7);
                }
            }

            try {
                // URLDecoder also turns '+' into a space; on a malformed escape the exception is
                // logged and the undecoded text is returned.
                fileNameStr = URLDecoder.decode(fileNameStr, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                Log.e(TAG, "error form libwebviewext's getFileNameFromContentDisposition:" + e.getMessage());
            }
            return fileNameStr;
        } else {
            return null;
        }
    }

    // 获取文件mimeType
    public static String getMimeType(String downloadUrl) {
        // The platform helper returns an empty string for paths it cannot parse, for example names
        // containing spaces; getExtension then takes the text after the last dot instead.
        String extension = MimeTypeMap.getFileExtensionFromUrl(downloadUrl);
        if (TextUtils.isEmpty(extension)) {
            extension = getExtension(downloadUrl);
        }
        // Returns null when the platform table does not know the extension; DownloadActivity then
        // keeps the type from its intent.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    private static String getExtension(String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }
        int lastIndex = url.lastIndexOf('.');
        if (lastIndex != -1 && lastIndex < url.length() - 1) {
            return url.substring(lastIndex + 1);
        }
        return "";
    }

    /**
     * 获取文件Uri
     */
    public static Uri getUriForFile(Context context, File file) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 大于等于Android 7.0的情况下
                return FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", file);
            } else {
                // 小于Android 7.0的情况下
                return Uri.fromFile(file);
            }
        } catch (Exception e) {
            Log.e(TAG, "error form libwebviewext's getUriForFile:" + e.getMessage());
        }
        return null;
    }

    /**
     * 计算文件的md5(十六进制)
     */
    public static String getFileMD5(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Reads 1 KB at a time, so large files are hashed without being loaded whole.
            byte[] byteBuffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = fis.read(byteBuffer)) != -1) {
                md.update(byteBuffer, 0, bytesRead);
            }
            byte[] md5Bytes = md.digest();
            // The 16-byte digest becomes 32 lower-case hex characters.
            return bytesToHex(md5Bytes);
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e(TAG, "error form libwebviewext's getFileMD5:" + e.getMessage());
        }
        return null;
    }

    public static String generateMD5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the default charset, so the digest of non-ASCII text depends on it.
            byte[] digest = md.digest(input.getBytes());
            return bytesToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, "error form libwebviewext's verifyFile,md5FromHeader is null：" + e.getMessage());
            return null;
        }
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            // For hex output the formatter treats a byte as unsigned, so (byte) 0xAB gives "ab"
            // rather than a sign-extended value.
            hexString.append(String.format("%02x", b));
        }
        return hexString.toString();
    }

    public static String base64ToHex(String base64String) {
        byte[] bytes;
        // java.util.Base64 exists only from API 26; older versions use the Android decoder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Base64.Decoder decoder = Base64.getDecoder();
            bytes = decoder.decode(base64String);
        } else {
            bytes = android.util.Base64.decode(base64String, android.util.Base64.DEFAULT);
        }
        return bytesToHex(bytes);
    }

    /**
     * 校验文件是否被篡改(文件md5分别与响应头md5原值及其base64解码后的十六进制值比对)
     */
    public static boolean verifyFile(File file, String md5FromHeader) {
        if (TextUtils.isEmpty(md5FromHeader)) {
            Log.d(TAG, "error form libwebviewext's verifyFile,md5FromHeader is null：" + md5FromHeader);
            return false;
        }

        // A standard Content-MD5 is the Base64 of the 16 raw digest bytes (24 characters), so it
        // is turned into hex here; the raw comparison below covers a header that already holds
        // hex.
        String hexFromBase64 = base64ToHex(md5FromHeader);
        String localFileMD5 = FileUtils.getFileMD5(file);

        // equals is case-sensitive, so a hex header matches only when it is in lower case like
        // getFileMD5's output.
        return localFileMD5 != null && (localFileMD5.equals(md5FromHeader) || localFileMD5.equals(hexFromBase64));
    }


}
