/*
 * Supplies the shared lifecycle for analyzers chosen by file. initialize stores settings and reads
 * the per-analyzer enable key. accept is then called per file during scanning and records whether
 * anything matched. prepare either runs subclass setup or switches the analyzer off, and analyze
 * and close forward to the subclass hooks. The two flags are volatile, so a write from accept is
 * visible to whichever thread later calls prepare.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.vo.Settings;

import java.io.File;
import java.io.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件类型分析器的基类：按文件过滤器接受文件，没有匹配到文件的分析器在 prepare 时被停用。
 */
public abstract class AbstractFileTypeAnalyzer implements FileTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractFileTypeAnalyzer.class);

    /**
     * 引擎配置，initialize 时写入
     */
    protected Settings settings;

    /**
     * 是否有文件被本分析器接受
     */
    protected volatile boolean filesMatched = false;

    /**
     * 是否启用
     */
    private volatile boolean enabled = true;

    /**
     * @return 本分析器接受的文件过滤器
     */
    protected abstract FileFilter getFileFilter();

    /**
     * @return 配置中控制本分析器是否启用的键
     */
    protected abstract String getAnalyzerEnabledSettingKey();

    /**
     * 有文件匹配时的初始化工作
     *
     * @param engine 引擎
     */
    protected abstract void prepareFileTypeAnalyzer(Engine engine);

    /**
     * 分析单个依赖
     *
     * @param dependency 依赖
     * @param engine     引擎
     */
    protected abstract void analyzeDependency(Dependency dependency, Engine engine);

    /**
     * 关闭时释放资源，默认不做处理
     */
    protected void closeAnalyzer() {
    }

    @Override
    public boolean accept(File pathname) {
        // A disabled analyzer accepts nothing, so turning it off in initialize also keeps it from
        // ever setting filesMatched.
        if (pathname == null || !enabled) {
            return false;
        }
        final FileFilter filter = getFileFilter();
        final boolean accepted = filter != null && filter.accept(pathname);
        if (accepted) {
            // filesMatched only moves from false to true here; a later rejected file never resets
            // it.
            filesMatched = true;
        }
        return accepted;
    }

    /**
     * 保存配置，并按配置键决定是否启用（未配置时启用）
     *
     * @param settings 引擎配置
     */
    @Override
    public void initialize(Settings settings) {
        this.settings = settings;
        // The default of true leaves the analyzer enabled when the key is absent; settings must
        // not be null because it is dereferenced here.
        this.enabled = settings.getBoolean(getAnalyzerEnabledSettingKey(), true);
    }

    /**
     * 不经过文件扫描直接启用：初始化后视为已匹配到文件，依赖由调用方直接设置到引擎时使用。
     *
     * @param settings 引擎配置
     */
    public void initializeEnabled(Settings settings) {
        initialize(settings);
        // Skips the file scan: with filesMatched forced true, prepare runs the subclass setup
        // whenever the settings key left the analyzer enabled.
        setFilesMatched(true);
    }

    /**
     * 启用且有文件匹配时执行初始化，否则停用本分析器。
     *
     * @param engine 引擎
     */
    @Override
    public final void prepare(Engine engine) {
        // Both flags are required; an enabled analyzer that matched no file is turned off here, so
        // later phases see isEnabled false.
        if (enabled && filesMatched) {
            prepareFileTypeAnalyzer(engine);
        } else {
            LOGGER.debug("{} 没有匹配的文件，停用", getName());
            setEnabled(false);
        }
    }

    @Override
    public void analyze(Dependency dependency, Engine engine) {
        analyzeDependency(dependency, engine);
    }

    @Override
    public void close() {
        closeAnalyzer();
    }

    @Override
    public boolean supportsParallelProcessing() {
        // Subclasses whose analysis touches shared state without synchronization override this to
        // return false.
        return true;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    protected void setFilesMatched(boolean filesMatched) {
        this.filesMatched = filesMatched;
    }
}
