/*
 * Finds Analyzer implementations with ServiceLoader on a given class loader and returns the ones
 * that match the requested phases. Two settings control two class annotations. AnalyzerMarker
 * analyzers are excluded unless "analyzer.experimental.enabled" is true. AnalyzerFlag analyzers
 * are excluded unless "analyzer.retired.enabled" is true. Both flags default to false. The
 * no-argument and varargs overloads pass into the list overload; the no-argument one asks for all
 * phases.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.common.vo.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public class AnalyzerService {
    private static final Logger LOGGER = LoggerFactory.getLogger(AnalyzerService.class);
    private final ServiceLoader<Analyzer> analyzerLoader;
    private final Settings settings;

    public AnalyzerService(ClassLoader classLoader, Settings settings) {
        // The loader is created once and reused by every getAnalyzers call, so analyzer instances
        // come from its provider cache.
        this.analyzerLoader = ServiceLoader.load(Analyzer.class, classLoader);
        this.settings = settings;
    }

    public List<Analyzer> getAnalyzers() {
        return getAnalyzers(AnalysisPhase.values());
    }

    public List<Analyzer> getAnalyzers(AnalysisPhase... phases) {
        return getAnalyzers(Arrays.asList(phases));
    }

    public List<Analyzer> getAnalyzers(List<AnalysisPhase> phases) {
        List<Analyzer> analyzers = new ArrayList<>();
        Iterator<Analyzer> iterator = this.analyzerLoader.iterator();
        // The settings are read on each call, so changes take effect on the next lookup.
        boolean experimentalEnabled = this.settings.getBoolean("analyzer.experimental.enabled", false);
        boolean retiredEnabled = this.settings.getBoolean("analyzer.retired.enabled", false);

        while(iterator.hasNext()) {
            Analyzer analyzer = iterator.next();
            // All three conditions must hold. For example, a retired analyzer in a requested phase
            // is included only when the retired flag is true. An empty phase list returns an empty
            // list.
            if (phases.contains(analyzer.getAnalysisPhase())
                    && (experimentalEnabled || !analyzer.getClass().isAnnotationPresent(AnalyzerMarker.class))
                    && (retiredEnabled || !analyzer.getClass().isAnnotationPresent(AnalyzerFlag.class))) {
                LOGGER.debug("加载解析器：{}", analyzer.getName());
                analyzers.add(analyzer);
            }
        }
        return analyzers;
    }
}
