/*
 * Checks that a Gemfile.lock gives rubygems packages and a tree rooted at the project with version
 * unknown, nested by each spec's indented requirements.
 */
package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Bundler project with its Gemfile.lock, analysed in process.
 */
class ScriptRubyTest {

    @TempDir
    Path tmp;

    @Test
    void gemfileLockGivesGemsAndTree() throws IOException {
        // Under specs, four spaces start a gem with its locked version and six spaces start a
        // requirement with a range. DEPENDENCIES lists only sinatra as top level.
        JSONObject feature = ProjectJobs.analyse(tmp, "site", Map.of(
                "Gemfile", "source 'https://rubygems.org'\ngem 'sinatra'\n",
                "Gemfile.lock", "GEM\n  remote: https://rubygems.org/\n  specs:\n"
                        + "    mustermann (1.1.1)\n      ruby2_keywords (~> 0.0.1)\n"
                        + "    rack (2.2.3)\n    ruby2_keywords (0.0.5)\n"
                        + "    sinatra (2.1.0)\n      mustermann (~> 1.0)\n      rack (~> 2.2)\n\n"
                        + "PLATFORMS\n  ruby\n\nDEPENDENCIES\n  sinatra\n\nBUNDLED WITH\n   2.2.3\n"));

        assertEquals(Map.of("rubygems mustermann", "1.1.1", "rubygems rack", "2.2.3", "rubygems ruby2_keywords", "0.0.5",
                "rubygems sinatra", "2.1.0"), ProjectJobs.packages(feature));
        // Only sinatra sits at top level. Ranges resolve to locked versions, so mustermann (~>
        // 1.0) shows as 1.1.1 with ruby2_keywords 0.0.5 below it.
        assertEquals("site:unknown[sinatra:2.1.0[mustermann:1.1.1[ruby2_keywords:0.0.5],rack:2.2.3]]", ProjectJobs.trees(feature));
    }
}
