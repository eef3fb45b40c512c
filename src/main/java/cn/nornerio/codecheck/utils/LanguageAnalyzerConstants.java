/*
 * Maps each supported language name to the analyzer classes that handle it, through one shared
 * static map keyed by the upper-cased language constants. Interface fields are implicitly public
 * static final, but the map is a mutable HashMap filled by an instance initializer and its values
 * are mutable ArrayLists, so a change made by one caller is seen by every other. Lookups must
 * upper-case the language the same way, since keys come from toUpperCase with the default locale.
 * Some analyzer classes appear under more than one language.
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.codecheck.analyzer.BazelAnalyzer;
import cn.nornerio.codecheck.analyzer.CBinaryAnalyzer;
import cn.nornerio.codecheck.analyzer.ClibAnalyzer;
import cn.nornerio.codecheck.analyzer.ClojureAnalyzer;
import cn.nornerio.codecheck.analyzer.CocoaPodsAnalyzer;
import cn.nornerio.codecheck.analyzer.ErlangAnalyzer;
import cn.nornerio.codecheck.analyzer.FilterableAnalyzer;
import cn.nornerio.codecheck.analyzer.GolangDepAnalyzer;
import cn.nornerio.codecheck.analyzer.GolangModAnalyzer;
import cn.nornerio.codecheck.analyzer.GroovyAnalyzer;
import cn.nornerio.codecheck.analyzer.JarAnalyzer;
import cn.nornerio.codecheck.analyzer.MSBuildProjectAnalyzer;
import cn.nornerio.codecheck.analyzer.NodePackageAnalyzer;
import cn.nornerio.codecheck.analyzer.NuspecAnalyzer;
import cn.nornerio.codecheck.analyzer.PerlAnalyzer;
import cn.nornerio.codecheck.analyzer.PhpAnalyzer;
import cn.nornerio.codecheck.analyzer.PhpPackageAnalyzer;
import cn.nornerio.codecheck.analyzer.PomParseAnalyzer;
import cn.nornerio.codecheck.analyzer.PythonPackageAnalyzer;
import cn.nornerio.codecheck.analyzer.RPackageAnalyzer;
import cn.nornerio.codecheck.analyzer.RustCargoAnalyzer;
import cn.nornerio.codecheck.analyzer.ScalaSbtAnalyzer;
import cn.nornerio.codecheck.analyzer.SwiftPackageManagerAnalyzer;
import cn.nornerio.codecheck.analyzer.VcpkgAnalyzer;
import cn.nornerio.codecheck.analyzer.sub.AssemblyAnalyzer;
import cn.nornerio.codecheck.analyzer.sub.CMakeAnalyzer;
import cn.nornerio.codecheck.analyzer.sub.ComposerLockAnalyzer;
import cn.nornerio.codecheck.analyzer.sub.NodeAuditAnalyzer;
import cn.nornerio.codecheck.analyzer.sub.NugetconfAnalyzer;
import cn.nornerio.codecheck.analyzer.sub.PythonDistributionAnalyzer;
import cn.nornerio.codecheck.analyzer.sub.RetireJsAnalyzer;
import cn.nornerio.codecheck.analyzer.sub.RetireNpmAnalyzer;
import cn.nornerio.codecheck.analyzer.sub.RubyBundleAuditAnalyzer;
import cn.nornerio.codecheck.analyzer.sub.RubyBundlerAnalyzer;
import cn.nornerio.codecheck.analyzer.sub.RubyGemspecAnalyzer;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 语言类型对应分析器
 */
public interface LanguageAnalyzerConstants {

    /**
     * Key "JAVA" lists PomParseAnalyzer then JarAnalyzer; the Kotlin entry is the same pair and
     * the Scala entry puts ScalaSbtAnalyzer in front of it.
     */
    String LANGUAGE_JAVA = "Java";

    /**
     * Key "JAVASCRIPT" lists four analyzers: NodePackageAnalyzer followed by three from the sub
     * package.
     */
    String LANGUAGE_JS = "JavaScript";

    String LANGUAGE_PYTHON = "Python";

    /**
     * Key "PHP" is unchanged by upper-casing and lists three analyzers, ending with
     * ComposerLockAnalyzer.
     */
    String LANGUAGE_PHP = "PHP";

    /**
     * Upper-casing leaves "C++" as is; its entry has five analyzers, the most of any language
     * here, starting with CMakeAnalyzer.
     */
    String LANGUAGE_CPP = "C++";

    /**
     * The dot is kept, so the key is ".NET"; it lists four analyzers, two of them from the sub
     * package.
     */
    String LANGUAGE_DOTNET = ".NET";

    /**
     * The key is "GO": the map is keyed by the constant's value, not its name.
     */
    String LANGUAGE_GOLANG = "Go";

    /**
     * Key "RUBY" lists three analyzers, all from the sub package.
     */
    String LANGUAGE_RUBY = "Ruby";

    /**
     * Key "SWIFT" lists SwiftPackageManagerAnalyzer and CocoaPodsAnalyzer; the latter is also the
     * only analyzer under Objective-c.
     */
    String LANGUAGE_SWIFT = "Swift";

    /**
     * The mixed-case value becomes "OBJECTIVE-C"; under a locale with special casing such as
     * Turkish the i upper-cases differently, so keys and lookups must be built under the same
     * default locale.
     */
    String LANGUAGE_OBJECTIVEC = "Objective-c";

    /**
     * A single-letter value, so the key is "R" and maps only to RPackageAnalyzer.
     */
    String LANGUAGE_R = "R";

    String LANGUAGE_RUST = "Rust";

    String LANGUAGE_ERLANG = "Erlang";

    String LANGUAGE_PERL = "Perl";

    String LANGUAGE_CLOJURE = "Clojure";

    String LANGUAGE_SCALA = "Scala";

    String LANGUAGE_KOTLIN = "Kotlin";

    /**
     * Used as it stands, giving the key "GROVVY" with GroovyAnalyzer as its only entry.
     */
    String LANGUAGE_GROVVY = "Grovvy";

    /**
     * 语言和分析器对应Map
     */
    Map<String, List<Class<? extends FilterableAnalyzer>>> languageAnalyzerMap = new HashMap<String, List<Class<? extends FilterableAnalyzer>>>() {{

        // java 包分析器
        put(LANGUAGE_JAVA.toUpperCase(), Lists.<Class<? extends FilterableAnalyzer>>newArrayList(
                PomParseAnalyzer.class,
                JarAnalyzer.class
        ));

        // javascript 包统计
        put(LANGUAGE_JS.toUpperCase(), Lists.<Class<? extends FilterableAnalyzer>>newArrayList(
                NodePackageAnalyzer.class,
                NodeAuditAnalyzer.class,
                RetireJsAnalyzer.class,
                RetireNpmAnalyzer.class
        ));

        // python 包统计
        put(LANGUAGE_PYTHON.toUpperCase(), Lists.<Class<? extends FilterableAnalyzer>>newArrayList(
                PythonDistributionAnalyzer.class,
                PythonPackageAnalyzer.class
        ));

        // php 包管理
        put(LANGUAGE_PHP.toUpperCase(), Lists.<Class<? extends FilterableAnalyzer>>newArrayList(
                PhpAnalyzer.class,
                PhpPackageAnalyzer.class,
                ComposerLockAnalyzer.class
        ));

        // c++ 分析器
        put(LANGUAGE_CPP.toUpperCase(), Lists.<Class<? extends FilterableAnalyzer>>newArrayList(
                CMakeAnalyzer.class,
                CBinaryAnalyzer.class,
                VcpkgAnalyzer.class,
                BazelAnalyzer.class,
                ClibAnalyzer.class
        ));

        // .net 分析器
        put(LANGUAGE_DOTNET.toUpperCase(), Lists.<Class<? extends FilterableAnalyzer>>newArrayList(
                NugetconfAnalyzer.class,
                MSBuildProjectAnalyzer.class,
                AssemblyAnalyzer.class,
                NuspecAnalyzer.class
        ));

        // go 分析器
        put(LANGUAGE_GOLANG.toUpperCase(), Lists.<Class<? extends FilterableAnalyzer>>newArrayList(
                GolangModAnalyzer.class,
                GolangDepAnalyzer.class
        ));

        // ruby 分析器
        put(LANGUAGE_RUBY.toUpperCase(), Lists.<Class<? extends FilterableAnalyzer>>newArrayList(
                RubyGemspecAnalyzer.class,
                RubyBundlerAnalyzer.class,
                RubyBundleAuditAnalyzer.class
        ));

        // swift 分析器
        put(LANGUAGE_SWIFT.toUpperCase(), Lists.<Class<? extends FilterableAnalyzer>>newArrayList(
                SwiftPackageManagerAnalyzer.class,
                CocoaPodsAnalyzer.class
        ));

        // object-c 分析器
        put(LANGUAGE_OBJECTIVEC.toUpperCase(), Lists.<Class<? extends FilterableAnalyzer>>newArrayList(
                CocoaPodsAnalyzer.class
        ));

        // r 分析器
        put(LANGUAGE_R.toUpperCase(), Lists.<Class<? extends FilterableAnalyzer>>newArrayList(
                RPackageAnalyzer.class
        ));

        // rust 分析器
        put(LANGUAGE_RUST.toUpperCase(), Lists.<Class<? extends FilterableAnalyzer>>newArrayList(
                RustCargoAnalyzer.class
        ));

        // erlang 分析器
        put(LANGUAGE_ERLANG.toUpperCase(), Lists.<Class<? extends FilterableAnalyzer>>newArrayList(
                ErlangAnalyzer.class
        ));

        // perl 分析器
        put(LANGUAGE_PERL.toUpperCase(), Lists.<Class<? extends FilterableAnalyzer>>newArrayList(
                PerlAnalyzer.class
        ));

        // clojure 分析器
        put(LANGUAGE_CLOJURE.toUpperCase(), Lists.<Class<? extends FilterableAnalyzer>>newArrayList(
                ClojureAnalyzer.class
        ));

        // scala 分析器
        put(LANGUAGE_SCALA.toUpperCase(), Lists.<Class<? extends FilterableAnalyzer>>newArrayList(
                ScalaSbtAnalyzer.class,
                PomParseAnalyzer.class,
                JarAnalyzer.class
        ));

        // kotlin 分析器
        put(LANGUAGE_KOTLIN.toUpperCase(), Lists.<Class<? extends FilterableAnalyzer>>newArrayList(
                PomParseAnalyzer.class,
                JarAnalyzer.class
        ));

        // groovy 分析器
        put(LANGUAGE_GROVVY.toUpperCase(), Lists.<Class<? extends FilterableAnalyzer>>newArrayList(
                GroovyAnalyzer.class
        ));

    }};

}
