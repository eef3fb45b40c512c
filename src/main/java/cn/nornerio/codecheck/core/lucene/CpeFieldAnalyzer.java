package cn.nornerio.codecheck.core.lucene;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.util.CharTokenizer;

/**
 * CPE 的 vendor/product 字段分析器：按字母、数字之外的字符切词并转为小写，
 * 同一文档（或同一次查询解析）中重复出现的词只保留第一次
 */
public class CpeFieldAnalyzer extends Analyzer {

    /**
     * 当前文档或查询中已输出的词，每写入一个文档或解析一次查询后由调用方清空
     */
    public final Set<String> cache = new HashSet<>();

    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        final Tokenizer source = CharTokenizer.fromTokenCharPredicate(Character::isLetterOrDigit);
        TokenStream stream = new LowerCaseFilter(source);
        stream = new DuplicateTermFilter(stream, cache);
        return new TokenStreamComponents(source, stream);
    }

    /**
     * 丢弃 cache 中已存在的词，被丢弃词的位置增量累加到下一个输出的词上
     */
    private static final class DuplicateTermFilter extends TokenFilter {

        private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
        private final PositionIncrementAttribute posIncAtt = addAttribute(PositionIncrementAttribute.class);
        private final Set<String> seen;

        DuplicateTermFilter(TokenStream input, Set<String> seen) {
            super(input);
            this.seen = seen;
        }

        @Override
        public boolean incrementToken() throws IOException {
            int skippedPositions = 0;
            while (input.incrementToken()) {
                if (seen.add(termAtt.toString())) {
                    if (skippedPositions != 0) {
                        posIncAtt.setPositionIncrement(posIncAtt.getPositionIncrement() + skippedPositions);
                    }
                    return true;
                }
                skippedPositions += posIncAtt.getPositionIncrement();
            }
            return false;
        }
    }

}
