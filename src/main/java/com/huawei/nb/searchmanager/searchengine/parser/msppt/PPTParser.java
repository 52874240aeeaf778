/*
 * Extracts plain text from a legacy .ppt slide show through POI's HSLF model. parseFile opens the
 * file, walks the slides and flattens each one in three nested steps: paragraph lists, then
 * paragraphs, then text runs. Each level except the runs is followed by a single space. The slide
 * show is kept in a field so that closeResources can release it after parsing.
 */
package com.huawei.nb.searchmanager.searchengine.parser.msppt;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.poi.hslf.usermodel.HSLFSlide;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFSlideShowImpl;
import org.apache.poi.hslf.usermodel.HSLFTextParagraph;
import org.apache.poi.hslf.usermodel.HSLFTextRun;

import unnamed.FileUtils3;
import unnamed.TextExtractor;

/**
 * 解析 .ppt 演示文稿文件, 提取文本
 */
public class PPTParser extends TextExtractor {
    /**
     * Stays null if the path does not resolve or opening the file fails.
     */
    private HSLFSlideShow slideShow = null;

    @Override
    public void parseFile(String filePath) throws IOException, RuntimeException {
        // 从路径打开 PPT格式的文件
        File file = FileUtils3.resolveFile(filePath);
        if (file == null) {
            return;
        }

        String fileAbsolutePath = file.getPath();

        // 构造 slideShow
        slideShow = new HSLFSlideShow(
                new HSLFSlideShowImpl(fileAbsolutePath));
        List<HSLFSlide> slides = slideShow.getSlides();
        // A presentation without slides leaves the buffer unchanged.
        if (slides == null || slides.size() == 0) { // 空文件就没必要了
            return;
        }
        for (HSLFSlide HSLFSlide : slides) {
            if (HSLFSlide == null) { // 跳过 null
                continue;
            }
            List<List<HSLFTextParagraph>> paragraphs = HSLFSlide.getTextParagraphs();
            // Each non-null slide adds its text plus one space. Trace: one list holding paragraphs
            // "Hi" and "There" yields "Hi There ", then "Hi There  " from paragraphsToText, then
            // "Hi There   " here.
            textBuilder.append(paragraphsToText(paragraphs)).append(" ");
        }
    }

    /**
     * 链式解析器, 提取文字
     *
     * @param paragraphss the paragraphs of {@link HSLFTextParagraph}
     * @return 文字信息
     * @throws RuntimeException if fail to read
     */
    private String paragraphsToText(List<List<HSLFTextParagraph>> paragraphss) throws RuntimeException {
        StringBuilder stringBuilder = new StringBuilder();
        if (paragraphss == null || paragraphss.size() == 0) {
            return stringBuilder.append("").toString();
        }
        // Each inner list is flattened and followed by a space, so an empty or null inner list
        // still adds one space.
        int rows = paragraphss.size();
        for (int row = 0; row < rows; row++) {
            List<HSLFTextParagraph> paragraphList = paragraphss.get(row);
            stringBuilder.append(paragraphToText(paragraphList)).append(" ");
        }
        return stringBuilder.toString();
    }

    /**
     * 链式解析器, 提取文字
     * @param paragraphList the paragraph list
     * @return 文字信息
     * @throws RuntimeException if fail to read
     */
    private String paragraphToText(List<HSLFTextParagraph> paragraphList) throws RuntimeException {

        StringBuilder stringBuilder = new StringBuilder();
        if (paragraphList == null || paragraphList.size() == 0) {
            // 空表
            return stringBuilder.toString();
        }

        int texts = paragraphList.size();
        for (int col = 0; col < texts; col++) {
            HSLFTextParagraph HSLFTextParagraph = paragraphList.get(col);
            if (HSLFTextParagraph == null) {
                // 跳过 null 段落
                continue;
            }

            List<HSLFTextRun> runList = HSLFTextParagraph.getTextRuns();

            // Runs inside one paragraph are joined with no separator, and the paragraph is
            // followed by one space.
            stringBuilder.append(runsToText(runList)).append(" ");
        }
        return stringBuilder.toString();
    }

    /**
     * 链式解析器, 提取文字
     * @param runList the run list
     * @return 文字信息
     * @throws RuntimeException if fail to read
     */
    private String runsToText(List<HSLFTextRun> runList) throws RuntimeException {
        StringBuilder stringBuilder = new StringBuilder();
        if (runList == null || runList.size() == 0) {
            return "";
        }

        int runItems = runList.size();
        for (int runIdx = 0; runIdx < runItems; runIdx++) {
            HSLFTextRun run = runList.get(runIdx);
            if (run == null) {
                continue;
            }

            // Raw run text is used as is; null or empty runs are skipped without adding a
            // separator.
            String text = run.getRawText();
            if ((text == null) || (text.length() == 0)) {
                continue;
            }
            stringBuilder.append(text);
        }
        return stringBuilder.toString();
    }

    @Override
    protected void closeResources() {
        // Releases the slide show built by parseFile; it is null if parsing stopped before
        // construction.
        FileUtils3.closeQuietly(slideShow);
    }

}
