/*
 * Reads a bounded text prefix from a file in its detected character encoding, and judges whether
 * text looks like a log by counting regex matches. A single lazily created instance holds an
 * EncodingDetector plus the regex and match threshold, both read from ConfigCenter when that
 * instance is built. Later config changes are therefore not seen by it. readTextPrefix hands text
 * back through a one-element array and reports success as a boolean, and matchesLogPattern can
 * then be run over that text.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TxtParser {
    private static final Object instanceLock = new Object();
    private static TxtParser instance;
    private final EncodingDetector encodingDetector = new EncodingDetector();
    private final Pattern dateTimePattern = Pattern.compile(ConfigCenter.loadConfigs()
            .getString("log.detector.reg.exp", "[0-1][0-9]-[0-3][0-9] [0-2][0-9]:[0-6][0-9]:[0-6][0-9].[0-9]{3} "));
    /**
     * With the default of 5, a text counts as a log once five non-overlapping matches are found.
     */
    private final int maxMatchCount = ConfigCenter.loadConfigs().getInt("log.detector.max.match", 5);

    private TxtParser() {

    }

    /**
     * Double-checked creation under instanceLock, so concurrent first calls build only one parser;
     * later calls return without taking the lock.
     */
    public static TxtParser getInstance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (instanceLock) {
                if (instance != null) {
                    return instance;
                } else {
                    instance = new TxtParser();
                    return instance;
                }
            }
        }
    }

    /**
     * Stores up to maxLength characters from the start of the file in contentArr[0], with line
     * breaks removed because readLine strips them. Returns true with an empty string for an empty
     * file. Returns false for bad arguments, an unresolvable file, an encoding failure or a read
     * error. contentArr[0] is reset first, so any failure after the argument check leaves it
     * empty.
     */
    public boolean readTextPrefix(String filePath, int maxLength, String[] contentArr) {
        long start = System.currentTimeMillis();

        if (contentArr != null && contentArr.length >= 1 && maxLength >= 1) {
            contentArr[0] = "";
            File file = FileUtils3.resolveFile(filePath);

            if (file == null) {
                DSLog.et(
                        "TXTParser",
                        "file is null, filePath: %s, latency: %s ms",
                        com.huawei.nb.searchmanager.utils.DeviceNameUtils.maskPath(filePath),
                        System.currentTimeMillis() - start);
                return false;
            } else if (FileUtils3.getFileSize(filePath) == 0L) {
                DSLog.it(
                        "TXTParser",
                        "filePath: %s, latency: %s ms",
                        com.huawei.nb.searchmanager.utils.DeviceNameUtils.maskPath(filePath),
                        System.currentTimeMillis() - start);
                return true;
            } else {
                int encoding;

                try {
                    encoding = this.encodingDetector.detectEncoding(file);
                } catch (Exception e) {
                    DSLog.et("TXTParser",
                            "readTxt detect encoding has exception, latency: %s ms, errMsg: %s",
                            System.currentTimeMillis() - start,
                            e.getMessage());

                    return false;
                }

                // Only encoding results 0 to 23 are used to pick a charset from CharsetTable;
                // anything else, including negative results, is treated as a detection failure.
                if (encoding >= 0 && encoding < 24) {
                    StringBuilder sb = new StringBuilder(maxLength);
                    // Declared outside the try-with-resources so the finally can still close the
                    // stream when it was opened but the reader around it was never built.
                    FileInputStream fis = null;

                    try {
                        try {
                            fis = new FileInputStream(file);

                            try (BufferedReader reader =
                                         new BufferedReader(new InputStreamReader(fis, CharsetTable.CHARSETS[encoding]))) {
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    // Example with maxLength 10 and lines "abcdef" and "ghijkl":
                                    // the first fits whole (10 remaining), the second is cut to
                                    // "ghij" (4 remaining), and the next pass finds 0 left and
                                    // stops, giving "abcdefghij".
                                    int remainingLen = maxLength - sb.length();
                                    if (remainingLen <= 0) {
                                        break;
                                    }

                                    if (remainingLen >= line.length()) {
                                        sb.append(line);
                                    } else {
                                        String lineStr = line.substring(0, remainingLen);
                                        sb.append(lineStr);
                                    }
                                }
                            }
                        } catch (IOException e) {
                            DSLog.et("TXTParser",
                                    "readTxt has IOException, filePath: %s, encoding: %s, latency: %s ms, errMsg: %s",
                                    com.huawei.nb.searchmanager.utils.DeviceNameUtils.maskPath(filePath),
                                    CharsetTable.CHARSET_NAMES[encoding],
                                    System.currentTimeMillis() - start,
                                    e.getMessage());
                            return false;
                        }
                    } finally {
                        // Closing again after the try-with-resources closed the reader has no
                        // effect under the Closeable contract; a failure here still turns the call
                        // into false even though the text was read.
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                DSLog.et("TXTParser",
                                        "readTxt has IOException, filePath: %s, encoding: %s, latency: %s ms, errMsg: %s",
                                        com.huawei.nb.searchmanager.utils.DeviceNameUtils.maskPath(filePath),
                                        CharsetTable.CHARSET_NAMES[encoding],
                                        System.currentTimeMillis() - start,
                                        e.getMessage());
                                return false;
                            }
                        }

                    }

                    // Written only on success, so a caller sees either the read prefix or an empty
                    // string.
                    contentArr[0] = sb.toString();
                    DSLog.it(
                            "TXTParser",
                            "filePath: %s, latency: %s ms",
                            com.huawei.nb.searchmanager.utils.DeviceNameUtils.maskPath(filePath),
                            System.currentTimeMillis() - start);
                    return true;
                } else {
                    DSLog.et("TXTParser",
                            "readTxt detect encoding error, encoding: %s, latency: %s ms",
                            encoding,
                            System.currentTimeMillis() - start);
                    return false;
                }
            }
        } else {
            DSLog.et("TXTParser",
                    "invalid parameters, filePath: %s, maxLength: %s, latency: %s ms",
                    com.huawei.nb.searchmanager.utils.DeviceNameUtils.maskPath(filePath),
                    maxLength,
                    System.currentTimeMillis() - start);
            return false;
        }
    }

    /**
     * Counts matches from the start of content and returns true as soon as the count reaches
     * maxMatchCount, without scanning the rest; fewer matches give false. filepath is used only in
     * the debug log.
     */
    public boolean matchesLogPattern(String content, String filepath) {
        long startTime = System.currentTimeMillis();
        Matcher matcher = dateTimePattern.matcher(content);
        int count = 0;

        while (matcher.find()) {
            if (++count >= maxMatchCount) {
                DSLog.dt(
                        "TXTParser",
                        "isLog: true, filepath: %s, latency: %s ms",
                        com.huawei.nb.searchmanager.utils.DeviceNameUtils.maskPath(filepath),
                        System.currentTimeMillis() - startTime);
                return true;
            }
        }

        DSLog.dt(
                "TXTParser",
                "isLog: false, filepath: %s, latency: %s ms",
                com.huawei.nb.searchmanager.utils.DeviceNameUtils.maskPath(filepath),
                System.currentTimeMillis() - startTime);
        return false;
    }


}
