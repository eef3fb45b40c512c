/*
 * Gives every field the same chain: a CharTokenizer that keeps runs of Unicode letters and digits,
 * followed by a LowerCaseFilter. The cache set plays no part in the analysis itself.
 */
package cn.nornerio.codecheck.core.lucene;

import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.util.CharTokenizer;

/**
 * CPE 的 vendor/product 字段分析器：按字母、数字之外的字符切词并转为小写
 */
public class CpeFieldAnalyzer extends Analyzer {

    /**
     * 词缓存，每写入一个文档或解析一次查询后由调用方清空
     */
    public final Set<String> cache = new HashSet<>();

    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        // For example, "Apache_HTTP-Server2" yields apache, http and server2.
        final Tokenizer source = CharTokenizer.fromTokenCharPredicate(Character::isLetterOrDigit);
        return new TokenStreamComponents(source, new LowerCaseFilter(source));
    }
}
