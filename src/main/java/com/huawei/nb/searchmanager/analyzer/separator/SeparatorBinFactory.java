/*
 * Builds a SeparatorBin from configuration once and caches it in a static map, so later
 * getInstance calls return the same bin.
 */
package com.huawei.nb.searchmanager.analyzer.separator;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import unnamed.AnalyzerException;
import unnamed.FileUtils2;

/**
 * 分隔符工厂类<br>
 *
 */
public final class SeparatorBinFactory {

    private static Map<String, SeparatorBin> instances = new HashMap();


    private SeparatorBinFactory() {
    }

    public static SeparatorBin getInstance() {
        if (instances.get("singleton") != null) {
            return instances.get("singleton");
        }
        // The bin is cached even after a failed load, so loading is not retried.
        SeparatorBin bin = loadSeparatorBin();
        instances.put("singleton", bin);
        return bin;
    }

    private static SeparatorBin loadSeparatorBin() {
        Properties properties;
        try {
          properties = FileUtils2.loadProperties();
        } catch (AnalyzerException e) {
            DSLog.et("SeparatorBinFactory", "loadFromProperties error", e.getMessage());
            // An empty bin steps over every character without emitting tokens.
            return new SeparatorBin();
        }
        return createFromProperties(properties);
    }

    /**
     * Each property whose name starts with the separator prefix names a class that is instantiated
     * by reflection; objects that are not Iseparator are dropped. Properties enumerates names in
     * hash order, so the separator order need not follow the file.
     */
    private static SeparatorBin createFromProperties(Properties properties) {
        SeparatorBin bin = new SeparatorBin();
        Enumeration<?> enumeration = properties.propertyNames();
        List<Iseparator> separators = new ArrayList();
        try {
            while (enumeration.hasMoreElements()) {
                Object obj = enumeration.nextElement();
                if (!(obj instanceof String)) {
                    continue;
                }
                String name = (String) obj;
                if (!name.startsWith("fi.separator.class")) {
                    continue;
                }
                Object o = Class.forName(properties.getProperty(name)).newInstance();
                if (o instanceof Iseparator) {
                    separators.add((Iseparator) o);
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            DSLog.et("SeparatorBinFactory", "load separator error " + e.getMessage());
        }
        bin.addSeparators(separators);
        return bin;
    }
}
