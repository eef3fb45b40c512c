/*
 * Reads a whole CSV file into a list of rows of cell strings at construction, then answers lookups
 * by row, column and header name. Row 0 is treated as the header: getColumnNames returns it and
 * the name lookups search it. nextRow, nextCell, hasNextRow, hasNextCell and the single-index cell
 * getters share a row cursor and a column cursor, both starting at 0.
 */
package cn.nornerio.toolkits;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CSV文件处理类
 */
public class CSVUtils {
    private static Logger logger = LoggerFactory.getLogger(CSVUtils.class);
    private int currentRowNumber = 0;
    private int currentColNumber = 0;
    private List<List<String>> csvData = new ArrayList<>();

    public CSVUtils(String fileName) throws IOException {
        readFile(fileName);
    }

    /**
     * 读取csv数据
     *
     * @param fileName 文件路径
     * @throws IOException 异常
     */
    public void readFile(String fileName) throws IOException {
        // Replaces any data already held, including data given through setCsvData.
        csvData = readCSVFile(fileName);
    }

    public List<List<String>> getCsvData() {
        return csvData;
    }

    public void setCsvData(List<List<String>> data) {
        csvData = data;
    }

    /**
     * 使用正则表达式提取字符串
     *
     * @param fileName 文件名
     * @return 返回数据
     * @throws IOException 异常
     */
    private List<List<String>> readCSVFile(String fileName) throws IOException {
        // No file name gives an empty table, not an exception. A missing file still throws from
        // the FileInputStream constructor, before the try block.
        if (StringUtils.isEmpty(fileName)) {
            logger.warn("CSV file name is null.");
            return Lists.newArrayList();
        }
        InputStreamReader CSVInputStreamReader = new InputStreamReader(new
                FileInputStream(fileName));
        BufferedReader CSVBufferReader = new BufferedReader(CSVInputStreamReader);
        List<List<String>> listFile = new ArrayList<>();
        try {
            String rec;
            while ((rec = CSVBufferReader.readLine()) != null) {
                // A cell is captured only when a comma ends it, so a comma is added after the
                // line's last cell.
                Pattern pCells = Pattern.compile("(\"[^\"]*(\"{2})*[^\"]*\")*[^,]*,");
                Matcher mCells = pCells.matcher(rec + ",");
                List<String> cells = new ArrayList<>();
                // Example: the line a,"b,c",d is matched as a, then "b,c", then d, and gives the
                // cells a, b,c and d. An empty line gives one empty cell.
                while (mCells.find()) {
                    String str = mCells.group();
                    // Drops the surrounding quotes and the ending comma, keeping the text between
                    // them.
                    str = str.replaceAll("(?sm)\"?([^\"]*(\"{2})*[^\"]*)\"?.*,", "$1");
                    // Turns each doubled quote inside a cell into a single quote.
                    str = str.replaceAll("(?sm)(\"(\"))", "$2");
                    cells.add(str);
                }
                listFile.add(cells);
            }
        } catch (Exception e) {
            // If reading fails part way through, the rows read so far are returned and the error
            // is only logged.
            logger.warn(e.getMessage());
            return listFile;
        } finally {
            CSVInputStreamReader.close();
            CSVBufferReader.close();
        }
        return listFile;
    }

    public int getRowNumbers() {
        if (csvData != null) {
            return csvData.size();
        }
        return 0;
    }

    public void setCurrentRowNumber(int currentRow) {
        this.currentRowNumber = currentRow;
    }

    public void setCurrentColumnNumber(int currentCol) {
        this.currentColNumber = currentCol;
    }

    /**
     * 判断是否还有下一行
     *
     * @return 返回boolean
     */
    public boolean hasNextRow() {
        // The cursor starts on the header row. With 3 rows this is true at rows 0 and 1, and
        // nextRow then returns rows 1 and 2.
        return ((currentRowNumber < getRowNumbers() - 1));
    }

    /**
     * 判断是否还有下一个单元格
     * @return 返回boolean
     */
    public boolean hasNextCell() {
        List<String> cells = getRowValuesByIndex(currentRowNumber);
        // Uses the row under the row cursor, so the answer changes whenever nextRow moves it.
        return ((currentColNumber < cells.size() - 1));
    }

    public List<String> nextRow() {
        // Because the cursor is incremented first, the first call returns row 1, not the header.
        ++currentRowNumber;
        return getRowValuesByIndex(currentRowNumber);
    }

    public String nextCell() {
        // nextRow does not reset the column cursor, so set it with setCurrentColumnNumber before
        // walking a new row. Starting from 0, the first call returns column 1.
        ++currentColNumber;
        return getCellValueByIndex(currentColNumber);
    }

    public List<String> getRowValuesByIndex(int rowIndex) {
        List<String> row = null;
        // An index at or past the row count gives null. A negative index reaches csvData.get and
        // throws.
        if (rowIndex < getRowNumbers()) {
            row = csvData.get(rowIndex);
        }
        return row;
    }

    public List<String> getColumnValuesByIndex(int colIndex) {
        List<String> col = new ArrayList<>();
        int totalRow = getRowNumbers();
        for (int rowIndex = 0; rowIndex < totalRow; ) {
            col.add(getCellValueByIndex(rowIndex++, colIndex));
        }
        return col;
    }

    public List<String> getColumnValuesByName(String colName) {
        List<String> rowNames = getColumnNames();
        // A name missing from the header gives -1, which the list lookup rejects with an
        // exception.
        int index = rowNames.indexOf(colName);
        return getColumnValuesByIndex(index);
    }

    public String getCellValueByIndex(int colIndex) {
        return getCellValueByIndex(currentRowNumber, colIndex);
    }

    public String getCellValueByName(String colName) {
        List<String> columnNames = getColumnNames();
        int index = columnNames.indexOf(colName);
        return getCellValueByIndex(currentRowNumber, index);
    }

    public String getCellValueByIndex(int rowIndex, int colIndex) {
        List<String> sRow = getRowValuesByIndex(rowIndex);
        return sRow.get(colIndex);
    }

    public List<String> getColumnNames() {
        return getRowValuesByIndex(0);
    }

    /**
     * 根据列名和单元格值，获取列和行的索引。获取列索引失败时，colIndex=-1，获取行失败时，rowIndex=-1
     *
     * @param rowName:列名
     * @param value:单元格值
     * @return 两个元素，rowIndex列名所在的行索引，colIndex单元格值所在的列索引
     */
    public int[] getColumnIndexByNameAndValue(String rowName, String value) {
        List<String> sRow = null;
        int[] result = {-1, -1};
        int rowIndex = 0;
        int totalRow = getRowNumbers();
        while (rowIndex < totalRow) {
            sRow = getRowValuesByIndex(rowIndex++);
            // rowName is compared with the first cell of each row, not with the header.
            if (rowName.equals(sRow.get(0))) {
                // rowIndex has already been incremented past the matching row.
                result[0] = rowIndex - 1;
                break;
            }
        }
        // If no row matched, the column search still runs on the last row read, so result[1] can
        // be set while result[0] stays -1.
        int colIndex = 0;
        assert sRow != null;
        for (totalRow = sRow.size(); colIndex < totalRow; ++colIndex) {
            if (value.equals(sRow.get(colIndex))) {
                result[1] = colIndex;
                break;
            }
        }
        return result;
    }
}
