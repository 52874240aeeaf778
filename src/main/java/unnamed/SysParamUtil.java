/*
 * Downloads the parameter files listed in a common config response. saveSysParamConfig walks the
 * SysParam entries and keeps those whose name is a key of fileConfigs. For each, it builds a
 * relative path from the entry's directory, name and suffix, then calls downloadSysParamFile,
 * which delegates to HttpHelper.downloadFile. When no attempted download fails, the current
 * timestamp is stored in ConfigCenter under last.download.file.time.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 配置系统参数工具类
 *
 */
public class SysParamUtil {
    /**
     * 配置名到文件配置的映射表
     */
    private static final Map<String, FileConfig> fileConfigs = new HashMap<>();
    static {
        // Each key equals its file name. All nine entries use suffix .txt and directory dict; for
        // example, surname maps to dict/latest/surname.txt.
        fileConfigs.put("foundation",
                new FileConfig("foundation", ".txt",
                        "dict"));
        fileConfigs.put("hisearch_correct_settings",
                new FileConfig("hisearch_correct_settings", ".txt",
                        "dict"));
        fileConfigs.put("hisearch_correct_gallery",
                new FileConfig("hisearch_correct_gallery", ".txt",
                        "dict"));
        fileConfigs.put("hisearch_pinyin",
                new FileConfig("hisearch_pinyin", ".txt",
                        "dict"));
        fileConfigs.put("hisearch_trad_cn",
                new FileConfig("hisearch_trad_cn", ".txt",
                        "dict"));
        fileConfigs.put("preposition",
                new FileConfig("preposition", ".txt",
                        "dict"));
        fileConfigs.put("measure",
                new FileConfig("measure", ".txt",
                        "dict"));
        fileConfigs.put("surname",
                new FileConfig("surname", ".txt",
                        "dict"));
        fileConfigs.put("base_param_config",
                new FileConfig("base_param_config", ".txt",
                        "dict"));
    }

    /**
     * 处理云端返回的参数配置
     */
    public static void saveSysParamConfig(ConfigHolder configHolder, Context context,
        boolean isEnhnaceSearchEnable) {
        // A null holder or a non-zero code returns before any download.
        if (configHolder == null || configHolder.getRtnCode() != 0) {
            DSLog.et("SysParamUtil", "saveSysParamConfig dataBody is null");
            return;
        }
        SysParamRes sysParamRes = configHolder.getConfig();
        if (sysParamRes == null || CollectionUtils2.isEmpty(sysParamRes.getSysParams())) {
            DSLog.et("SysParamUtil", "sysParamRes or sysParamList is null");
            return;
        }
        List<SysParam> sysParamList = sysParamRes.getSysParams();
        String deviceLanguage = Locale.getDefault().getLanguage().toLowerCase();
        // Starts as true. Once a download fails, the ternary below short-circuits, so later
        // eligible files are not downloaded at all.
        boolean isDownloadSuccess = true;
        // 下载逻辑
        for (SysParam sysParam : sysParamList) {
            if (sysParam == null) {
                continue;
            }
            String name = sysParam.getName();
            String url = sysParam.getValue();
            if (fileConfigs.containsKey(name)) {
                FileConfig fileConfig = fileConfigs.get(name);
                // Example: foundation gives dict, separator, latest, separator, foundation.txt,
                // which is dict/latest/foundation.txt on Android.
                String filePath =
                        fileConfig.getDir() + File.separator + "latest" + File.separator + fileConfig.getName()
                                + fileConfig.getSuffix();
                // 如果是model类型，则将latest去掉，且文件名需以设备语言开头
                if (fileConfig.getDir().equals("mmmodel")) {
                    filePath = fileConfig.getDir() + File.separator + fileConfig.getName() + fileConfig.getSuffix();
                    if (!fileConfig.getName().startsWith(deviceLanguage)) {
                        DSLog.it("SysParamUtil",
                            "model type not match user language:" + DeviceNameUtils.anonymize(deviceLanguage));
                        continue;
                    }
                }
                // 未开启时只下载公共参数配置文件
                if (isEnhnaceSearchEnable || "base_param_config".equals(name)) {
                    isDownloadSuccess = !isDownloadSuccess ? false : downloadSysParamFile(url, filePath, context);
                } else {
                    DSLog.it("SysParamUtil", "wifi not connect skip to download:" + name);
                }
            }
        }
        // 所有文件下载成功后，再更新最后一次下载文件时间
        if (isDownloadSuccess) {
            String currentTimeMills = TimeUtils.currentTimestamp();
            ConfigCenter.loadConfigs()
                .setConfig("last.download.file.time", (Object) currentTimeMills);
            DSLog.it("SysParamUtil",
                "Success download cloud file, lastDownloadFileTime:" + currentTimeMills);
        }
    }

    public static boolean downloadSysParamFile(String downloadUrl, String sysParamFilePath,
        Context context) {
        // A null or empty URL counts as a failure, which stops later downloads in
        // saveSysParamConfig. Otherwise the boolean from HttpHelper.downloadFile is returned.
        if (TextUtils.isEmpty(downloadUrl)) {
            DSLog.et("SysParamUtil", "downloadUrl is null for file:" + sysParamFilePath);
            return false;
        }
        boolean isSuccess = HttpHelper.downloadFile(downloadUrl, sysParamFilePath, context);
        if (!isSuccess) {
            DSLog.et("SysParamUtil", "downloadUrl failed for file:" + sysParamFilePath);
            return false;
        }
        return true;
    }
}
