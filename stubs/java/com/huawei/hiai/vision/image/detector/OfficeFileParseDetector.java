/*
 * Stand-in for the vision engine's office file parser (API 656467): the text of a file read as
 * UTF-8, and the file information records of the IDS provider through the SDK's IdsClient.
 */
package com.huawei.hiai.vision.image.detector;

import android.content.Context;
import android.net.Uri;

import com.huawei.hiai.pdk.dataservice.standard.IdsClient;
import com.huawei.hiai.pdk.dataservice.standard.IdsResponse;
import com.huawei.hiai.pdk.dataservice.standard.fileinfo.entity.FileInfo;
import com.huawei.hiai.pdk.dataservice.standard.fileinfo.option.FileInfoOption;
import com.huawei.hiai.vision.common.VisionBase;
import com.huawei.hiai.vision.common.VisionCallback;
import com.huawei.hiai.vision.visionkit.common.VisionConfiguration;
import com.huawei.hiai.vision.visionkit.image.detector.OfficeFileParseConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class OfficeFileParseDetector extends VisionBase {
    private final OfficeFileParseConfiguration configuration;

    public OfficeFileParseDetector(Context context, OfficeFileParseConfiguration configuration) {
        super(context);
        this.configuration = configuration;
    }

    @Override
    protected VisionConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    protected int getAPIID() {
        return 656467;
    }

    @Override
    protected int getEngineType() {
        return 656467;
    }

    @Override
    public int prepare() {
        return 0;
    }

    @Override
    public int release() {
        return 0;
    }

    /**
     * Puts at most maxChars characters of the file's text in out[0]; 0 on success, 101 when the
     * file cannot be read.
     */
    public int detect(Uri uri, long maxChars, String[] out, VisionCallback<?> callback) {
        try {
            String text = new String(Files.readAllBytes(new File(uri.getPath()).toPath()), StandardCharsets.UTF_8);
            out[0] = text.length() > maxChars ? text.substring(0, (int) maxChars) : text;
            return 0;
        } catch (IOException | RuntimeException e) {
            return 101;
        }
    }

    public IdsResponse<FileInfo> checkIdsInfo() {
        return new IdsClient.CheckRequest<FileInfo>().fileInfo().caller(getContext().getPackageName())
                .requestId(UUID.randomUUID().toString()).execute(getContext());
    }

    public IdsResponse<FileInfo> updateIdsInfo(List<FileInfo> fileInfos) {
        return new IdsClient.UpdateRequest<FileInfo>().fileInfo().inputData(fileInfos)
                .caller(getContext().getPackageName()).requestId(UUID.randomUUID().toString()).execute(getContext());
    }

    public IdsResponse<FileInfo> deleteIdsInfo(String path) {
        return delete(new FileInfoOption.Builder().path(path).build());
    }

    public IdsResponse<FileInfo> deletePathPreFixIdsInfo(String pathPrefix) {
        return delete(new FileInfoOption.Builder().pathKeyPrefix(pathPrefix).build());
    }

    private IdsResponse<FileInfo> delete(FileInfoOption option) {
        return new IdsClient.DeleteRequest<FileInfo, FileInfoOption>().fileInfo()
                .options(Collections.singletonList(option)).caller(getContext().getPackageName())
                .requestId(UUID.randomUUID().toString()).execute(getContext());
    }
}
