package com.huawei.poisson.util;

import android.util.Log;

import com.huawei.poisson.beans.VectorFilter;
import com.huawei.poisson.beans.VectorQuery;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

/**
 * Verify whether data is valid
 *
 */
public class Validator {

    /**
     * Matches times like 2021.07.06: four-digit year, two-digit month and day,
     * separated by any single character.
     */
    public static boolean validateTimeFormat(String time) {
        // time can be empty String.
        return StringUtils.isEmpty(time) || Pattern.matches("\\d{4}.\\d{2}.\\d{2}", time);
    }
    
    /**
     * check the vector data is valid or not
     *
     * @param vector: vector data can not contain Infinity and Nan
     * @return   valid or not
     */
    public static boolean validateVector(float[] vector) {
        if (vector == null) {
            Log.e("HwSearchService-PoissonEngineVS", "vector is null");
            return false;
        }
        for (float f : vector) {
            if (!Float.isFinite(f)) {
                Log.e("HwSearchService-PoissonEngineVS", "vector's element is not finite");
                return false;
            }
        }
        return true;
    }

    /**
     * check the query is valid or not
     *
     * @param query inlude vectorData and paging data
     * @return valid or not
     */
    public static boolean validateQuery(VectorQuery query) {
        // A null query throws NullPointerException here and is not reported as false.
        if (!validateVector(query.getVector())) {
            return false;
        }
        // start may be 0; limit must be at least 1.
        if (query.getStart() < 0 || query.getLimit() < 1) {
            Log.e("HwSearchService-PoissonEngineVS", "start or limit is invalid, please check");
            return false;
        }
        VectorFilter filter = query.getFilter();
        // Each time bound is checked alone; start after end is not rejected.
        if (filter != null && (!validateTimeFormat(filter.getStartTime()) || !validateTimeFormat(filter.getEndTime()))) {
            Log.e("HwSearchService-PoissonEngineVS", "startTime or endTime not match valid format");
            return false;
        }
        return true;
    }

    public static boolean checkDirPermisson(Path dirPath){
        if (!Files.isDirectory(dirPath)) {
            Log.e("HwSearchService-PoissonEngineVS", "The path is not a directory.");
            return false;
        }

        // Execute permission is needed to enter a directory and reach its entries.
        if (!Files.isReadable(dirPath) || !Files.isWritable(dirPath) || !Files.isExecutable(dirPath)) {
            Log.e("HwSearchService-PoissonEngineVS", "check directory right failed.");
            return false;
        }
        return true;
    }


    public static boolean checkFilePermisson(Path filePath) {
        if (!Files.isRegularFile(filePath)) {
            Log.e("HwSearchService-PoissonEngineVS", "The path is not a valid file");
            return false;
        }

        if (!Files.isReadable(filePath) || !Files.isWritable(filePath)) {
            Log.e("HwSearchService-PoissonEngineVS", "check file right failed.");
            return false;
        }
        return true;
    }
}
