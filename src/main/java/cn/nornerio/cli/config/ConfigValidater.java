/*
 * Parses the raw arguments, publishes the parser through CliParamHolder, and turns the rule table
 * in ValidaterConstants into per-type value maps for a Validater. The constructor does all of this
 * setup, so validate can be called right after it. The parser must be registered here before any
 * builder that reads CliParamHolder is created.
 */
package cn.nornerio.cli.config;

import cn.nornerio.common.CliParser;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

public class ConfigValidater {

    private final Validater validater = new Validater();

    public ConfigValidater(String [] args) {
        final CliParser cliParser = initCliParser(args);
        initValidaterParam(cliParser);
    }

    private void initValidaterParam(CliParser cliParser) {
        for (Map.Entry<String, List<String>> entry : ValidaterConstants.map.entrySet()) {
            try {
                String key = entry.getKey();
                // Each rule entry maps to the values of its comma-separated options, joined in the
                // same order, with "NAN" for a missing option; e.g. "cliMode,portalIp,token" with
                // only cliMode=portal gives "portal,NAN,NAN".
                Map<String, Object> map = Objects.requireNonNull(entry.getValue()).stream().collect(Collectors.toMap(option -> option, option -> {
                    String str = "";
                    String[] args = option.split(",");
                    for (int i = 0; i < args.length; i++) {
                        String s = args[i];
                        str += (cliParser.getOptionValue(s) == null) ? "NAN" : cliParser.getOptionValue(s);
                        if (i < args.length - 1) str += ",";
                    }
                    return str;
                }));
                this.validater.addValidate(map, key);
            }catch (Exception ignore){

            }
        }
    }

    @SneakyThrows
    private CliParser initCliParser(String[] args) {
        final CliParser cliParser = new CliParser();
        final CliParamHolder cliParamHolder = CliParamHolder.getInstance();
        cliParser.parse(args);
        cliParamHolder.setCliParser(cliParser);
        return cliParser;
    }


    public void validate(){
        this.validater.validate();
    }

}
