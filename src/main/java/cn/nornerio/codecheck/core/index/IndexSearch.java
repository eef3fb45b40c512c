/*
 * Contract for an index that is opened with settings, turns query text into a Lucene Query,
 * searches it and loads hit documents; close is narrowed so it throws no checked exception.
 */
package cn.nornerio.codecheck.core.index;

import cn.nornerio.common.vo.Settings;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;

/**
 * 索引搜索
 */
public interface IndexSearch extends AutoCloseable {
    void open(Settings settings);

    /**
     * 解析要运行的查询
     *
     * @throws ParseException parsing error
     */
    Query parseQuery(String queryText);

    TopDocs search(Query query);

    Document getDocument(int doc);

    @Override
    void close();
}
