package cn.nornerio.common.filter;

/**
 * file main process
 **/

public abstract class FileProcessor {

    /**
     * Implementations rewrite data.filteredLine in place; leaving it empty makes FileFilter2 mark
     * the line as skipped.
     */
    public abstract void process(FileLineBean data);
}
