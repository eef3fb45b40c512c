/*
 * Builds a Lucene index of vendor and product pairs in a memory-mapped directory under the
 * configured temp folder, then answers parsed queries against it. open counts users in refCount
 * and builds the directory, index, reader, searcher and query parser only on the first call; close
 * releases them once the count drops to zero. Callers go through parseQuery, then search, then
 * getDocument for each hit, and every public method locks the same instance. Checked failures are
 * rethrown unchanged through sneakyThrow, so callers receive them without a throws clause.
 */
package cn.nornerio.codecheck.core.index;

import cn.nornerio.codecheck.core.lucene.CpeFieldAnalyzer;
import cn.nornerio.codecheck.exception.CpeDataException;
import cn.nornerio.codecheck.utils.Pair;
import cn.nornerio.common.vo.Settings;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.MMapDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CPE索引信息
 */
@ThreadSafe
public abstract class CpeIndex implements IndexSearch {
    private static final Logger LOGGER = LoggerFactory.getLogger(CpeIndex.class);
    private MMapDirectory directory;
    private IndexReader reader;
    private IndexSearcher searcher;
    private Analyzer analyzer;
    private QueryParser queryParser;
    private CpeFieldAnalyzer productAnalyzer;
    private CpeFieldAnalyzer vendorAnalyzer;
    /**
     * Number of open calls not yet matched by close; only the step from 0 to 1 in open builds
     * resources.
     */
    private final AtomicInteger refCount = new AtomicInteger(0);

    /**
     * open changes this object's refCount while close changes the one on the returned object, so
     * the two counts only pair up when this returns the same instance.
     */
    protected abstract CpeIndex instance();

    /**
     * 在打开的目录上构建索引
     */
    @Override
    public final synchronized void open(Settings settings) {
        try {
            // Later opens only raise the count and reuse the index that is already built.
            if (refCount.addAndGet(1) == 1) {
                try {
                    File folder = settings.getTempDirectory();
                    directory = new MMapDirectory(folder.toPath());
                    // The directory must exist before buildIndex writes into it, and the reader is
                    // opened only after that write is committed so it sees the new documents.
                    buildIndex();
                    reader = DirectoryReader.open(directory);
                } catch (IOException e) {
                    throw new IndexException(e);
                }

                searcher = new IndexSearcher(reader);
                // Replaces the productAnalyzer and vendorAnalyzer set during buildIndex, so from
                // here on clearCaches empties the query-time analyzers.
                analyzer = createAnalyzer();
                // Terms with no field prefix search the id field, which is matched as one whole
                // keyword.
                queryParser = new QueryParser("id", analyzer);
            }
        } catch (Throwable thrown) {
            // Catches the checked IndexException thrown above as well as any runtime failure, and
            // passes it on unchanged.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * CPE解析器
     */
    private Analyzer createAnalyzer() {
        // Each call makes fresh field analyzers and stores the product and vendor ones in fields
        // as a side effect; clearCaches reads those fields.
        final Map<String, Analyzer> analyzers = new HashMap<>();
        analyzers.put("id", new KeywordAnalyzer());
        productAnalyzer = new CpeFieldAnalyzer();
        vendorAnalyzer = new CpeFieldAnalyzer();
        analyzers.put("product", productAnalyzer);
        analyzers.put("vendor", vendorAnalyzer);
        // Any field other than id, product and vendor falls back to a KeywordAnalyzer, which keeps
        // the whole value as a single token.
        return new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), analyzers);
    }

    /**
     * 当引用计数归零时释放索引资源
     */
    @Override
    public synchronized void close() {
        // Each close lowers the count read through instance(); resources are released once it
        // reaches 0 or less, and the count is then reset to 0.
        if (instance().refCount.decrementAndGet() <= 0) {
            instance().refCount.set(0);

            // Each resource is closed and nulled only if present, so close still runs through
            // after a partial open.
            if (analyzer != null) {
                analyzer.close();
                analyzer = null;
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Close failures are logged at trace level and ignored; the field is still
                    // cleared so a later open starts fresh.
                    LOGGER.trace("", e);
                }
                reader = null;
            }

            queryParser = null;
            searcher = null;

            if (directory != null) {
                try {
                    directory.close();
                } catch (IOException e) {
                    LOGGER.trace("", e);
                }
                directory = null;
            }
        }
    }

    /**
     * 在文件系统上建立lucene索引
     */
    private void buildIndex() throws IndexException {
        // A separate analyzer is used for writing and is closed with the writer; creating it also
        // points productAnalyzer and vendorAnalyzer at its parts, which the clearCaches call below
        // empties.
        try (final Analyzer analyzer = createAnalyzer()) {
            try (final IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(analyzer))) {
                //为索引定义类型
                final FieldType type = new FieldType(TextField.TYPE_STORED);
                // DOCS records only which documents hold a term, with no frequencies or positions,
                // and omitted norms drop length normalisation; the stored flag keeps the text for
                // getDocument.
                type.setIndexOptions(IndexOptions.DOCS);
                type.setOmitNorms(true);
                // One Document and its two Field objects are reused for every pair by swapping the
                // string values before each addDocument.
                final Document document = new Document();
                final Field vendorField = new Field("vendor", "vendor", type);
                final Field productField = new Field("product", "product", type);
                document.add(vendorField);
                document.add(productField);
                for(final Pair<String,String> e : newEntrySet()) {
                    // Pairs missing either the vendor (left) or the product (right) are skipped.
                    if (e.left != null && e.right != null) {
                        vendorField.setStringValue(e.left);
                        productField.setStringValue(e.right);
                        writer.addDocument(document);
                        clearCaches();
                    }
                }
                // Commit makes the documents visible to the DirectoryReader that open creates
                // next.
                writer.commit();
            }
        } catch (CpeDataException e) {
            LOGGER.debug("", e);
            throw new IndexException("读取CPE数据错误", e);
        } catch (IOException e) {
            // Any IOException from the writer, including one raised while closing it, is wrapped
            // with this message.
            throw new IndexException("无法关闭in-memory索引", e);
        }
    }

    private synchronized Set<Pair<String,String>> newEntrySet() {
        return new HashSet<>();
    }

    @Override
    public final synchronized Query parseQuery(String queryText) {
        try {
            // Null or blank text and the literal query with two empty groups are rejected as a
            // ParseException, which reaches the caller unchanged through sneakyThrow.
            if (queryText == null || queryText.trim().isEmpty() || "product:() AND vendor:()".equals(queryText)) {
                throw new ParseException("查询为空");
            }
            LOGGER.debug(queryText);
            Query query;
            try {
                // queryParser stays null until open has run, so parsing before open fails.
                query = queryParser.parse(queryText);
            } catch (BooleanQuery.TooManyClauses e) {
                //取消子句数量限制后重试
                BooleanQuery.setMaxClauseCount(Integer.MAX_VALUE);
                query = queryParser.parse(queryText);
            }
            try {
                //保留分析器重置失败时的处理分支
                if (false) {
                    // The unreachable throw keeps the IOException catch below legal, since Java
                    // rejects a catch for a checked exception that the try block cannot throw.
                    throw (IOException) null;
                }
                // Empties both field analyzer caches after each parse.
                clearCaches();
            } catch (IOException e) {
                throw new IndexException("解析后无法重置分析器", e);
            }
            return query;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final synchronized TopDocs search(Query query) {
        try {
            // Returns at most the 100 best-scoring hits; searcher is null before open and after
            // the last close.
            return searcher.search(query, 100);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final synchronized Document getDocument(int id) {
        try {
            // Loads the stored vendor and product fields for a hit's document id.
            return searcher.doc(id);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private synchronized void clearCaches() {
        productAnalyzer.cache.clear();
        vendorAnalyzer.cache.clear();
    }

    //不经声明地抛出受检异常
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original exception is thrown as it is; callers
        // write throw sneakyThrow(...) so the compiler sees that the branch ends.
        throw (T) thrown;
    }
}
