/*
 * Turns a legacy binary Excel workbook into one space-separated text string by streaming its
 * records through POI's event model, without building a cell object model. processWorkbook stacks
 * a format-tracking listener over a missing-record-aware listener over this object, and the event
 * factory then calls processRecord once per record in file order. processRecord keeps state across
 * calls: the shared string table, the collected sheet entries, the worksheet counter and a pending
 * formula column. Records must therefore arrive in workbook order for sheet names and strings to
 * resolve. getCsvText returns everything appended so far.
 */
package com.huawei.nb.searchmanager.searchengine.parser.msexcel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.eventusermodel.FormatTrackingHSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.eventusermodel.MissingRecordAwareHSSFListener;
import org.apache.poi.hssf.eventusermodel.dummyrecord.LastCellOfRowDummyRecord;
import org.apache.poi.hssf.eventusermodel.dummyrecord.MissingCellDummyRecord;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NoteRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.RKRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class XLS2CSV implements HSSFListener {
    /**
     * Only read by processWorkbook, and never closed in this class.
     */
    private POIFSFileSystem fileSystem; // 定义poi文件系统
    private StringBuilder output; // 文本写入内存
    /**
     * Set when the workbook's SST record passes; any LabelSST cell seen before that is written as
     * a single space.
     */
    private SSTRecord sstRecord; // the 'SST' record
    private FormatTrackingHSSFListener formatListener = null; // 用于转换格式
    /**
     * Starts at -1 so the first worksheet BOF moves it to 0, the index of the first entry in
     * boundSheets.
     */
    private int sheetIndex = -1; // 工作表计数器
    /**
     * Built from boundSheetRecords at the first worksheet BOF and never rebuilt, so it holds only
     * the sheet entries seen before that point.
     */
    private BoundSheetRecord[] boundSheets; // Excel的记录实体类数组
    /**
     * Holds the sheet entries in stream order; sorting by BOF position happens later.
     */
    private List<BoundSheetRecord> boundSheetRecords = new ArrayList<>();

    private boolean awaitingStringResult = false; // 下一条 StringRecord 是否为公式的字符串结果
    /**
     * The cell column for the string result.
     */
    private int pendingFormulaColumn; // 等待字符串结果的公式所在列

    /**
     * Output starts empty, and nothing is read until processWorkbook runs.
     */
    public XLS2CSV(POIFSFileSystem system) {
        this.fileSystem = system;
        this.output = new StringBuilder();
    }

    /**
     * 遍历 excel 的工作簿
     *
     * @throws IOException if fail to parser in .xls type
     */
    public void processWorkbook() throws IOException {
        // 采用XLSEventFactory, MissingRecordAwareHSSFListener加载数据流转换为节点流这种方式
        // 抽象出内容与格式
        MissingRecordAwareHSSFListener HSSFListener = new MissingRecordAwareHSSFListener(this);
        // The format listener wraps the missing-record listener, so it sees every record first and
        // tracks the number formats that formatNumberDateCell needs. It must be assigned before
        // processing starts, because processRecord calls it for number and formula cells.
        formatListener = new FormatTrackingHSSFListener(HSSFListener);
        HSSFEventFactory eventFactory = new HSSFEventFactory();
        HSSFRequest request = new HSSFRequest();
        // Registering for all records means processRecord also receives the dummy records for
        // missing cells and row ends that the missing-record-aware listener inserts.
        request.addListenerForAllRecords(formatListener);
        // Blocks until the whole stream has been dispatched; read errors surface as the
        // IOException thrown to the caller.
        eventFactory.processWorkbookEvents(request, fileSystem);
    }

    /**
     * Each call sets at most one column and value. A null value means the record adds no cell
     * text, as with SST, BOF, BoundSheet or an unexpected StringRecord.
     */
    @Override
    public void processRecord(Record record) {
        // Stays -1 only for records that produce no value, so it never triggers the leading
        // separator.
        int thisColumn = -1;
        String rowValue = null;
        switch (record.getSid()) {
            // 字符串类型公式的计算结果，紧跟在对应的 FormulaRecord 之后
            case StringRecord.sid:
                // A StringRecord is used only directly after a formula flagged as string-valued;
                // any other StringRecord leaves rowValue null and is ignored.
                if (awaitingStringResult) {
                    awaitingStringResult = false;
                    StringRecord sRec = (StringRecord) record;
                    rowValue = sRec.getString();
                    // 使用公式所在的列
                    thisColumn = pendingFormulaColumn;
                }
                break;
            // 表示元数据和子流的开始边界或结束边界
            case BOFRecord.sid:
                BOFRecord bof = (BOFRecord) record;
                // Only worksheet BOFs count; the workbook-globals BOF and other substream BOFs do
                // not advance sheetIndex.
                if (bof.getType() == BOFRecord.TYPE_WORKSHEET) {
                    sheetIndex++; // 工作表加一
                    // Sorting happens once, at the first worksheet BOF, when all sheet entries
                    // from the globals stream have already been collected.
                    if (boundSheets == null) {
                        // 按 BOF 位置排序
                        boundSheets = BoundSheetRecord.orderByBofPosition(boundSheetRecords);
                    }
                    // 确定下标是否在合理范围内
                    if (sheetIndex >= 0 && sheetIndex < boundSheets.length) {
                        // 获取工作簿中各个工作表的名称
                        String sheetName = boundSheets[sheetIndex].getSheetname();
                        // If there are more worksheet BOFs than sheet entries, the name is
                        // skipped, but the space below is still written.
                        output.append(sheetName); // 工作表名放入内存
                    }
                    // 工作表名后加分隔
                    output.append(" ");
                }
                break;
            // 指定共享字符串表的记录，它包括所有的字符串在工作簿中使用的，字符串数
            // 字符串公式记录指向共享字符串表唯一字符串
            case SSTRecord.sid:
                sstRecord = (SSTRecord) record;
                break;
            // 表示数值
            case NumberRecord.sid:
                NumberRecord numRec = (NumberRecord) record;
                thisColumn = numRec.getColumn();
                // 获取属于此单元格的数字值
                rowValue = formatListener.formatNumberDateCell(numRec);
                break;
            // 非公式cell类型的记录, 提取数值
            case LabelRecord.sid:
                LabelRecord lRec = (LabelRecord) record;
                thisColumn = lRec.getColumn();
                rowValue = lRec.getValue();
                break;
            // 字符串单元格, 指向共享字符串表记录索引
            case LabelSSTRecord.sid:
                LabelSSTRecord lSSTRec = (LabelSSTRecord) record;
                thisColumn = lSSTRec.getColumn();
                if (null == sstRecord) { // 共享字符串表缺失时写入空格
                    rowValue = " ";
                } else {
                    // The cell's SST index selects the entry, and the rich string is flattened
                    // with toString.
                    rowValue = sstRecord.getString(lSSTRec.getSSTIndex()).toString();
                }
                break;
            // 公式单元格
            case FormulaRecord.sid:
                FormulaRecord fRec = (FormulaRecord) record;
                thisColumn = fRec.getColumn();
                // A NaN cached value is taken as the sign of a string result. That result arrives
                // in the next StringRecord and is written there under pendingFormulaColumn, so
                // this record itself writes nothing.
                if (Double.isNaN(fRec.getValue())) {
                    // 结果为字符串，等待后续的 StringRecord
                    awaitingStringResult = true;
                    pendingFormulaColumn = fRec.getColumn();
                } else { // 不是字符串，获得公式cell直接
                    // Numeric formula results go through the same number and date formatting as
                    // plain number cells.
                    rowValue = formatListener.formatNumberDateCell(fRec);
                }
                break;
            // null数值提取
            case BlankRecord.sid:
                // Blank cells keep their column with an empty value, so they still emit their
                // separators.
                thisColumn = ((BlankRecord) record).getColumn();
                rowValue = "";
                break;
            // 布尔值或错误值, 写入空值
            case BoolErrRecord.sid:
                thisColumn = ((BoolErrRecord) record).getColumn();
                rowValue = "";
                break;
            // 提取note标识
            case NoteRecord.sid:
                // 注释，替换为空格
                NoteRecord noteRecord = (NoteRecord) record;
                thisColumn = noteRecord.getColumn();
                rowValue = " ";
                break;
            case RKRecord.sid:
                // RK 编码的数值，替换为空格
                RKRecord rkRec = (RKRecord) record;
                thisColumn = rkRec.getColumn();
                rowValue = " ";
                break;
            // 存放边界信息
            case BoundSheetRecord.sid:
                // Entries are only collected here; they are sorted at the first worksheet BOF.
                boundSheetRecords.add((BoundSheetRecord) record);
                break;
            default:
                break;
        }
        // 处理行对齐的null的cell
        if (record instanceof MissingCellDummyRecord) {
            // 当前行缺失的单元格写入空值
            MissingCellDummyRecord mc = (MissingCellDummyRecord) record;
            // Missing-cell dummy records have no sid case, so they are checked after the switch
            // and give an empty value at the missing column.
            thisColumn = mc.getColumn();
            rowValue = "";
        }

        // Trace: cells "a" at column 0 and "b" at column 1 append "a " and then " b ", giving "a
        // b ". The row-end marker below then adds one more space.
        if (null != rowValue) {
            // 列不是第一列时先加分隔
            if (thisColumn > 0) {
                output.append(" ");
            }
            output.append(rowValue);
            output.append(" ");
        }

        // 行结束标记
        if (record instanceof LastCellOfRowDummyRecord) {
            // 替换空格
            output.append(" ");
        }
    }

    /**
     * 获取 csv文本
     *
     * @return 文本
     */
    public String getCsvText() {
        // convert output sb to text string
        return output.toString();
    }
}
