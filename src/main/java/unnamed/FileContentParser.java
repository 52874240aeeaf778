/*
 * Extracts the text of a file for indexing and records how the extraction ended, so that a later
 * attribute pass can store that outcome. Text files are read directly up to a configured character
 * cap. Suffixes outside the six office types go to HiAiFileParser on a background task with a
 * timeout. The office types go to a parser from ParserFactory, and doc, ppt and xls are first
 * checked against a per-suffix size limit. Each path writes parseState, which processAttributes
 * turns into a StoreContent attribute, so a parse must run before processAttributes for that
 * attribute to describe the file.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.nb.database.bean.IndexField;
import com.huawei.nb.searchmanager.client.Attributes;
import com.huawei.nb.searchmanager.service.ServiceHolder;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * parse file content for indexing, with HiAiParserService or with the local ParserFactory.
 */
public final class FileContentParser extends AbstractContentHandler implements TextTransformer {
    private static final String TAG = "FetchContentHandler";

    /**
     * suffixes parsed with the local ParserFactory, all other suffixes go to HiAiParserService.
     */
    private static final Set<String> hiAiSupportedSuffixes = new HashSet<>(
        Arrays.asList("doc", "docx", "ppt", "pptx", "xls", "xlsx"));

    /**
     * suffixes checked against the file size limit before local parsing.
     */
    private static final Set<String> legacyOfficeSuffixes = new HashSet<>(Arrays.asList("doc", "ppt", "xls"));

    /**
     * use in hi.ai parser service, max limit time to wait for the service.
     */
    private long parseTimeout = ConfigCenter.loadConfigs()
        .getLong("hi.ai.parser.service.timeout", 60000L);

    /**
     * Outcome of the latest parse on this instance: transform and the HiAi worker thread write it,
     * and processAttributes reads it. It starts as ABORTION, so calling processAttributes before
     * any parse yields NoStore.
     */
    private ParseState parseState;

    /**
     * Constructors
     *
     * @param filePath     file path
     * @param isSuffixHash suffix flag passed to the base handler
     */
    public FileContentParser(Context context, final String filePath, final boolean isSuffixHash) {
        super(context, filePath, isSuffixHash);
        this.parseState = ParseState.ABORTION;
    }

    /**
     * get index attributes
     *
     * @param fileInfo     file info entities
     * @param isSuffixHash suffix flag passed to the base handler
     * @return index attributes {@link Attributes}
     */
    @Override
    public List<Attributes> getAttributes(final List<IndexField> fileInfo, boolean isSuffixHash) {
        return super.getAttributes(fileInfo, isSuffixHash);
    }

    /**
     * Returns the indexable text of filePath, always calling transform with isSuffixHash false,
     * and reports the elapsed parse time. A non-indexable file returns an empty string and is
     * neither parsed nor timed.
     */
    @Override
    public String extractContent(String filePath) {
        if (!FileUtils3.isIndexableContent(filePath)) {
            DSLog.et(TAG, "not supported file type");

            /*
             * in case of unsupported file type, set parseState as a success, not a failure.
             */
            parseState = ParseState.SUCCESS;
            return "";
        }
        long startTime = System.currentTimeMillis();
        String content = transform(filePath, false);
        reportParseLatency(filePath, startTime);
        return content;
    }

    /**
     * Appends one stored, non-analyzed StoreContent attribute whose value reflects parseState:
     * SUCCESS gives Stored, FAILURE gives Failure and ABORTION gives NoStore.
     */
    @Override
    public void processAttributes(List<Attributes> attrs) {
        Attributes storeAttr = new Attributes();
        storeAttr.setIndexFieldName("StoreContent");
        switch (parseState) {
            case SUCCESS:
                storeAttr.setIndexFieldValue("Stored");
                break;
            case FAILURE:
                storeAttr.setIndexFieldValue("Failure");
                break;
            case ABORTION:
                storeAttr.setIndexFieldValue("NoStore");
                break;
            // Only reached by a state that has no case here; it logs the state and stores an empty
            // value.
            default:
                DSLog.et(TAG, "unrecognized parse state, parseState: %s", parseState);
                storeAttr.setIndexFieldValue("");
                break;
        }

        storeAttr.setStoreStatus("yes");
        storeAttr.setIndexStatus("noAnalyzed");
        attrs.add(storeAttr);
    }

    /**
     * The elapsed milliseconds since startTime, narrowed to int, go to the statistician when
     * ServiceHolder provides one; otherwise nothing is recorded.
     */
    private void reportParseLatency(String filePath, long startTime) {
        int parseTimeInMillis = (int) (System.currentTimeMillis() - startTime);
        StatisticianGuarder statisticianGuarder = ServiceHolder.getStatisticianGuarder();
        if (statisticianGuarder != null) {
            statisticianGuarder.recordParseStatistic(filePath, parseTimeInMillis);
        }
    }

    /**
     * Chooses the parse path by suffix and sets parseState on every return. Results are capped at
     * content.index.length characters, 100000 by default, so a 250000-character result is cut to
     * its first 100000.
     */
    @Override
    public String transform(String filePath, boolean isSuffixHash) {
        // 0. file path is a directory, set empty content
        if (FileUtils3.isDirectoryPath(filePath)) {
            // A directory counts as a successful parse with no text.
            parseState = ParseState.SUCCESS;
            return "";
        }

        String suffix = FileUtils3.getFileExtension(filePath);

        // 1. get content for txt file directly
        if (TextUtils.equals("txt", suffix)) {
            final int maxCharactersLen = ConfigCenter.loadConfigs()
                .getInt("content.index.length", 100000);
            // This single-element array is an out-parameter that readTextPrefix fills with at most
            // maxCharactersLen characters; it stays empty if nothing is written.
            String[] contentBuffer = {""};
            TxtParser.getInstance().readTextPrefix(filePath, maxCharactersLen, contentBuffer);
            // The state is set to SUCCESS whatever readTextPrefix produced.
            parseState = ParseState.SUCCESS;
            return contentBuffer[0];
        }

        // 2. get file content using parse service

        // 2.1 get file size for the threshold check
        long fileSize = FileUtils3.getFileSize(filePath);

        // 2.2 use HiAiParserService for the other suffixes
        if (!hiAiSupportedSuffixes.contains(suffix)) {
            long startTime = System.currentTimeMillis();
            try {
                // 2.2.1 check if connect success
                if (!HiAiFileParser.getInstance(context).isPrepared(context)) {
                    // When the service is not ready, the file is marked as skipped rather than
                    // failed.
                    parseState = ParseState.ABORTION;
                    DSLog.it(TAG, "parse file with HiAiParserService has abortion, filepath: %s, latency: %s ms",
                        DeviceNameUtils.maskPath(filePath), System.currentTimeMillis() - startTime);
                    return "";
                }

                // A suffix with no configured limit uses the default here. For example, a 25 MiB
                // pdf passes its 30 MiB limit, but a 25 MiB file with an unlisted suffix exceeds
                // the 20 MiB default.
                if (exceedsSizeLimit(fileSize, suffix)) {
                    parseState = ParseState.ABORTION;
                    return "";
                }

                // The parse runs on the primary pool so that the wait can be bounded by
                // parseTimeout. The worker writes parseState only after getting a status code, and
                // it returns null for a nonzero code or for any Throwable.
                Future<String> future = SafeExecutors.getInstance()
                    .submitToPrimary("thread-HiAiParserService", new Callable<String>() {
                        @Override
                        public String call() {
                            try {
                                long start = System.currentTimeMillis();
                                DSLog.it(TAG, "start parse file with HiAiParserService, filepath: %s",
                                    DeviceNameUtils.maskPath(filePath));
                                String[] content = {""};
                                final int maxCharactersLen = ConfigCenter.loadConfigs()
                                    .getInt("content.index.length", 100000);
                                int statusCode = HiAiFileParser.getInstance(context)
                                    .detectFile(filePath, maxCharactersLen, content);
                                // The parser is released right after detectFile, before the status
                                // is checked; if detectFile throws, this release is skipped.
                                HiAiFileParser.getInstance(context).release();
                                if (statusCode == 0) {
                                    int maxLen = content[0].length();
                                    parseState = ParseState.SUCCESS;
                                    DSLog.it(TAG, "parse file with HiAiParserService, filepath: %s, latency: %s ms",
                                        DeviceNameUtils.maskPath(filePath), System.currentTimeMillis() - start);
                                    // The service is asked for maxCharactersLen characters, but
                                    // its output is still cut: with the default cap, 120000
                                    // characters become the first 100000.
                                    return maxLen <= maxCharactersLen ? content[0]
                                        : content[0].substring(0, maxCharactersLen);
                                }
                                DSLog.et(TAG, "analyze content using HiAiParserService has exception, "
                                        + "resultCode: %s, latency: %s ms", statusCode,
                                    System.currentTimeMillis() - start);
                                parseState = ParseState.FAILURE;
                            } catch (Throwable t) {
                                DSLog.et(TAG, "analyze content using HiAiParserService has exception, error:%s",
                                    t.getMessage());
                            }
                            return null;
                        }
                    });
                String content = null;

                // submitToPrimary may return null, in which case nothing is awaited and the file
                // ends as ABORTION below.
                if (future != null) {
                    try {
                        // A wait longer than parseTimeout throws TimeoutException, which the catch
                        // below records as FAILURE. cancel(true) in the finally block then
                        // interrupts a worker that is still running, and it has no effect once the
                        // task has completed.
                        content = future.get(parseTimeout, TimeUnit.MILLISECONDS);
                    } finally {
                        future.cancel(true);
                    }
                }

                if (content != null) {
                    return content;
                }
            } catch (Exception e) {
                // A timeout, an interruption or an execution error marks the file as FAILURE with
                // empty text.
                parseState = ParseState.FAILURE;
                DSLog.et(TAG, "parse file with HiAiParserService has exception, filepath: %s, latency: %s ms, "
                        + "errMsg: %s", DeviceNameUtils.maskPath(filePath), System.currentTimeMillis() - startTime,
                    e.getMessage());
                return "";
            }
            // Reached when the worker returned null or no future was created. This overwrites any
            // FAILURE the worker set, so a nonzero status code ends as ABORTION.
            parseState = ParseState.ABORTION;
            DSLog.it(TAG, "parse file with HiAiParserService has abortion, filepath: %s, latency: %s ms",
                DeviceNameUtils.maskPath(filePath), System.currentTimeMillis() - startTime);
            return "";
        } else {
            // Only doc, ppt and xls are size-checked before local parsing, while docx, pptx and
            // xlsx reach the parser with no limit. With the default config, xls allows 60 MiB, ppt
            // allows 100 MiB, and doc, having no entry, allows 20 MiB.
            if (legacyOfficeSuffixes.contains(suffix)) {
                if (exceedsSizeLimit(fileSize, suffix)) {
                    DSLog.et(TAG, "file size exceeds the max value, the content is set to empty, filepath: %s",
                        DeviceNameUtils.maskPath(filePath));
                    parseState = ParseState.ABORTION;
                    return "";
                }
            }
        }

        long startTime = System.currentTimeMillis();

        try {
            DSLog.it(TAG, "start parse file with local ParserFactory, filepath: %s",
                DeviceNameUtils.maskPath(filePath));

            // A null parser skips to the empty SUCCESS result below.
            TextTransformer tf = ParserFactory.getInstance().getParser(filePath);

            if (tf != null) {
                String originalContent = tf.transform(filePath, isSuffixHash);
                // A null result is treated as empty text so that the length cap and the state
                // update still run.
                if (originalContent == null) {
                    originalContent = "";
                }
                int originalContentLen = originalContent.length();
                int maxLen = ConfigCenter.loadConfigs()
                    .getInt("content.index.length", 100000);
                parseState = ParseState.SUCCESS;
                DSLog.it(TAG, "parse file with local ParserFactory, filepath: %s, latency: %s ms",
                    DeviceNameUtils.maskPath(filePath), System.currentTimeMillis() - startTime);
                return originalContentLen > maxLen ? originalContent.substring(0, maxLen) : originalContent;
            }
        } catch (Exception e) {
            DSLog.et(TAG, "analyze Exception, filepath: %s, latency: %s ms, errMsg: %s",
                DeviceNameUtils.maskPath(filePath), System.currentTimeMillis() - startTime, e.getMessage());
        }
        // Reached when no parser was found or the parser threw. Both cases set SUCCESS, so
        // StoreContent becomes Stored with empty text.
        parseState = ParseState.SUCCESS;
        return "";
    }

    /**
     * Returns true when sizeInByte is strictly greater than the limit for the suffix, so a file of
     * exactly the limit passes. A suffix with no entry falls back to
     * file.size.default.max.value.in.bytes, which is 20 MiB by default.
     */
    private boolean exceedsSizeLimit(long sizeInByte, String suffix) {
        boolean exceedRamLimit;
        Long maxAllowedSize = loadSizeLimits().get(suffix);
        if (maxAllowedSize == null) {
            long defaultSize = ConfigCenter.loadConfigs()
                .getLong("file.size.default.max.value.in.bytes", 20 * 1024 * 1024L);
            exceedRamLimit = (sizeInByte > defaultSize);
            if (exceedRamLimit) {
                DSLog.et(TAG, "exceedRamLimit: true, sizeInByte: %s, suffix: %s, threshold: %s", sizeInByte, suffix,
                    defaultSize);
            }
        } else {
            exceedRamLimit = sizeInByte > maxAllowedSize;
            if (exceedRamLimit) {
                DSLog.et(TAG, "exceedRamLimit: true, sizeInByte: %s, suffix: %s, threshold: %s", sizeInByte, suffix,
                    maxAllowedSize);
            }
        }

        return exceedRamLimit;
    }

    /**
     * Rebuilds the suffix-to-byte-limit map from config on every call, reading comma-separated
     * suffix:bytes entries split at the first colon. Empty entries and entries without a colon are
     * skipped, and an entry whose number fails to parse is logged and skipped. Entries are not
     * trimmed, and a repeated suffix keeps its last value. The default string gives pdf 30 MiB,
     * xls 60 MiB and ppt 100 MiB.
     */
    private HashMap<String, Long> loadSizeLimits() {
        HashMap<String, Long> limits = new HashMap<>();
        String[] sizeLimitsConfig = ConfigCenter.loadConfigs()
            .getString("file.size.max.value.in.bytes", "pdf:31457280,xls:62914560,ppt:104857600")
            .split(",");
        for (String sizeLimitEntry : sizeLimitsConfig) {
            if (TextUtils.isEmpty(sizeLimitEntry)) {
                continue;
            }
            int delimeterIndex = sizeLimitEntry.indexOf(":");
            if (delimeterIndex != -1) {
                try {
                    String key = sizeLimitEntry.substring(0, delimeterIndex);
                    Long value = Long.parseLong(sizeLimitEntry.substring(delimeterIndex + 1));
                    limits.put(key, value);
                } catch (Exception ex) {
                    DSLog.et(TAG, "parse config for supported file size, errMsg: %s", ex.getMessage());
                }
            }
        }
        return limits;
    }

    /**
     * set hi.ai service timeout with low value, in case of migration mode.
     *
     * @param isOnMigration indicate whether phone is on migration.
     */
    public void setMigrationMode(boolean isOnMigration) {
        // Migration mode shortens the wait for a HiAi result from 60000 ms to 3000 ms by default.
        // The value is read from config at each switch and applies to later transform calls.
        if (isOnMigration) {
            this.parseTimeout = ConfigCenter.loadConfigs()
                .getLong("hi.ai.parser.service.migration.timeout", 3000L);
        } else {
            this.parseTimeout = ConfigCenter.loadConfigs()
                .getLong("hi.ai.parser.service.timeout", 60000L);
        }
    }

    /**
     * Outcomes of a parse, which processAttributes maps to Stored, Failure and NoStore.
     */
    enum ParseState {
        SUCCESS, FAILURE, ABORTION
    }
}
