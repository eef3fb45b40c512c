/*
 * Collects option values under five rule types, then checks them all in one pass. addValidate
 * routes each map to one store by its type key. validate runs every stored value through the ruler
 * paired with that store and gathers all failures into one exception. Values follow
 * ConfigValidater's encoding: option values joined by commas, with "NAN" standing for a missing
 * option.
 */
package cn.nornerio.cli.config;

import cn.nornerio.codecheck.utils.LanguageAnalyzerConstants;
import cn.nornerio.fileio.OutputUtils;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.compress.utils.Lists;

public class Validater {

    private final Map<String,Object> validateString2Integer = Maps.newConcurrentMap();

    private final Map<String,Object> validateString2Bool = Maps.newConcurrentMap();

    private final Map<String,Object> validateNotNull = Maps.newConcurrentMap();

    //绑定规则，参数用逗号隔开，所选模式下缺少参数则报错
    private final Map<String,Object> validateBind = Maps.newConcurrentMap();

    //互斥规则，参数不能同时存在，用逗号隔开
    private final Map<String,Object> validateOr = Maps.newConcurrentMap();

    /**
     * Pairs each ruler with its store. The rulers use identity hashing, so the order in which
     * stores are checked, and thus the order of error lines, is not fixed.
     */
    private final Map<ValidateRuler,Map<String,Object>> validater = new HashMap<ValidateRuler,Map<String,Object>>(){{
        put(new IntegerValidateRuler(),validateString2Integer);
        put(new BoolValidateRuler(),validateString2Bool);
        put(new NotNullValidateRuler(),validateNotNull);
        put(new BindValidateRuler(),validateBind);
        put(new OrValidateRuler(),validateOr);
    }};

    /**
     * An unknown type key is ignored without error.
     */
    public void addValidate(Map<String,Object> map , String type){
        switch (type) {
            case "int" :
                this.addValidateString2Integer(map);
                return;
            case "bool" :
                this.addValidateString2Bool(map);
                return;
            case "notnull" :
                this.addValidateNotNull(map);
                return;
            case "bind" :
                this.addValidateBind(map);
                return;
            case "or" :
                this.addValidateOr(map);
                return;
        }
    }

    private void addValidateBind(Map<String,Object> map){
        Objects.requireNonNull(map);
        this.validateBind.putAll(map);
    }

    private void addValidateOr(Map<String,Object> map){
        Objects.requireNonNull(map);
        this.validateOr.putAll(map);
    }

    public void addValidateString2Integer(Map<String,Object> map){
        Objects.requireNonNull(map);
        this.validateString2Integer.putAll(map);
    }

    public void addValidateString2Bool(Map<String,Object> map){
        Objects.requireNonNull(map);
        this.validateString2Bool.putAll(map);
    }

    public void addValidateNotNull(Map<String,Object> map){
        Objects.requireNonNull(map);
        validateNotNull.putAll(map);
    }

    @SneakyThrows
    public void validate(){
        final List<String> errList = Lists.newArrayList();
        if (this.validater.size() == 0) return;
        for (Map.Entry<ValidateRuler, Map<String,Object>> entry : validater.entrySet()) {
            final ValidateRuler key = entry.getKey();
            final Map<String, Object> value = entry.getValue();
            // Each option name appears once per store, since putAll overwrites a repeated key.
            value.entrySet().forEach(optionEntry -> {
                    final String optionName = optionEntry.getKey();
                    final Object optionValue = optionEntry.getValue();
                    try {
                        key.validate(optionValue);
                    } catch (Exception e) {
                        // Errors read "name:value message", e.g. "parseFrom:abc 无法转换为int值";
                        // checking continues, so every failure is reported.
                        errList.add(optionName + ":" + optionValue.toString()+ " " + e.getMessage());
                    }
            });
        }
        // All collected errors go out together, one per line, as a checked Exception thrown
        // through @SneakyThrows.
        if (OutputUtils.isNotEmpty(errList)) throw new Exception(errList.stream().collect(Collectors.joining(System.lineSeparator())));
    }

    interface ValidateRuler<T> {

        void validate(T param);

    }

    /**
     * Accepts only text that Integer.parseInt can read; "NAN" for a missing option fails too.
     */
    class IntegerValidateRuler implements ValidateRuler<String> {

        @SneakyThrows
        @Override
        public void validate(String param) {
            try {
                Integer.parseInt(param);
            } catch (Exception e) {
                throw new Exception("无法转换为int值");
            }
        }

    }

    class BoolValidateRuler implements ValidateRuler<String> {

        private final List<String> all = Arrays.asList("true","false");

        @SneakyThrows
        @Override
        public void validate(String param) {
            // Case-insensitive: "TRUE" passes, while "NAN" lowercases to "nan" and fails, so a
            // missing bool option is an error.
            if (!this.all.contains(param.toLowerCase())) throw new Exception("无法转换为bool值");
        }

    }

    class NotNullValidateRuler implements ValidateRuler<Object> {

        @SneakyThrows
        @Override
        public void validate(Object param) {
            // Only null or "NAN" fail.
            try {
                // ConfigValidater passes "NAN" for a missing option
                Objects.requireNonNull("NAN".equals(param) ? null : param);
            } catch (Exception e) {
                throw new Exception("值为null");
            }
        }

    }

    class BindValidateRuler implements ValidateRuler<String> {

        @SneakyThrows
        @Override
        public void validate(String param) {
            final List<String> strings = Arrays.asList(param.split(","));
            int size;
            // Portal rule: three values, mode "portal" and any "NAN" mean a missing partner. E.g.
            // "portal,host,NAN" fails, while "local,NAN,NAN" passes because the mode is not
            // portal.
            if ((size = strings.size()) == 3 && strings.contains("portal") && strings.contains("NAN")){
                throw new Exception("缺少参数");
            }
            // Appcheck rule: five values with "appcheck" among them fail only when cliMode,
            // appcheckUrl or esIp is "NAN"; esUser and esPass may be missing.
            if ((size == 5) && strings.contains("appcheck") && strings.subList(0,3).contains("NAN")) {
                throw new Exception("缺少参数");
            }
        }

    }

    class OrValidateRuler implements ValidateRuler<String> {

        @SneakyThrows
        @Override
        public void validate(String param) {
            // Without any "NAN", both language options were given, and that is rejected; e.g.
            // "java,NAN" continues and "java,go" fails.
            if (!param.contains("NAN")) throw new Exception("enableLanguage与disableLanguage参数不能同时存在");
            String[] args = param.split(",");
            final Set<String> keySet = LanguageAnalyzerConstants.languageAnalyzerMap.keySet();
            for (String languageName : args) {
                // Each given name must be a key of LanguageAnalyzerConstants.languageAnalyzerMap
                // after upper-casing; "NAN" placeholders are skipped, so "NAN,NAN" passes.
                if (!languageName.equals("NAN") && !keySet.contains(languageName.toUpperCase())) throw new Exception(languageName + "语言不支持");
            }
        }

    }


}
