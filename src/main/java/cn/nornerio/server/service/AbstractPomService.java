/*
 * Provides static helpers and a logger for pom check services. It can build a PomParseConfig from
 * JSON, from comma-separated or array command-line arguments, or through PomParseConfigGenerator,
 * and it creates the DbService for that config. Dependency lists arrive as JSON and
 * parseDependencies turns them into arrays. normalizeFilePaths then rewrites their file paths
 * relative to the product root. For docker packages it calls fillDependencyDetails, which in
 * full-data mode fills in missing detail records and depths before the detail paths are rewritten.
 * Object2Json turns a check result back into JSON with the listed hash fields left out.
 */
package cn.nornerio.server.service;

import cn.nornerio.common.CliParser;
import cn.nornerio.common.PomParseConfig;
import cn.nornerio.common.dependency.DepExtDetail;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.repository.DbService;
import cn.nornerio.fileio.OutputUtils;
import cn.nornerio.model.DependencyCheckInfo;
import cn.nornerio.model.PomParseConfigGenerator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  pom文件检查服务
 */
public abstract class AbstractPomService {
    protected final Logger logger = LoggerFactory.getLogger(AbstractPomService.class);



	/**
	 * Passes all five values to PomParseConfigGenerator and returns what its generator() builds.
	 */
	protected static PomParseConfig createPomParseConfig(String filePath, List nexusRepositories,
			String pythonVersion, List pythonMirroring, String scanDepth) {
		PomParseConfigGenerator pomParseConfigGenerator = new PomParseConfigGenerator(filePath,
				nexusRepositories, pythonVersion, pythonMirroring, scanDepth);
		return pomParseConfigGenerator.generator();
	}

    /**
     * The provider that ServiceProviderFactory picks for this config creates the DbService. This
     * method keeps no reference to it, so each call goes to the factory again.
     */
    protected static DbService createDbService(PomParseConfig pomParseConfig) {
        return cn.nornerio.server.provider.ServiceProviderFactory.create(pomParseConfig).createServices();
    }
    


    /**
     * Rewrites, in place, each dependency's filePath and the path and oriPath of each of its
     * details. Depth "0" keeps only the file name, and other depths have every occurrence of
     * baseFilePath removed. Example: base "/p/", depth "2", details with oriPath "/p/lib/a.jar"
     * and "/p/lib/b.jar" end with filePath "lib/a.jar,lib/b.jar". With an empty base nothing is
     * changed.
     */
    protected static void normalizeFilePaths(Dependency[] dependencies, String baseFilePath, String packageType,  boolean dataTotalMode) {
        if (OutputUtils.isEmpty(baseFilePath)) {
            return;
        }
        // In docker full-data mode the base is cut back to its parent directory, keeping the
        // trailing separator. So "/data/app/image.tar" becomes "/data/app/", and every path inside
        // that directory loses the prefix.
        if ("docker".equals(packageType) && dataTotalMode) {
            int lastSeparatorIndex = baseFilePath.lastIndexOf(File.separator);
            if (lastSeparatorIndex != -1) {
                baseFilePath = baseFilePath.substring(0, lastSeparatorIndex + 1);
            }
        }
        for (Dependency dependency : dependencies) {
            String filePath = dependency.getFilePath();
            // For docker the local filePath keeps the joined, unstripped string, and the depth
            // checks below start from it, not from the value set inside this block.
            if ("docker".equals(packageType)) {
                //关联依赖需要拼接路径
                Set<Dependency> relatedDependencies = dependency.getRelatedDependencies();
                // Related paths are joined with ";", for example "/p/a.jar" with one related
                // "/p/b.jar" gives "/p/a.jar;/p/b.jar".
                for(Dependency relatedDependency : relatedDependencies){
                    filePath = filePath + ";" + relatedDependency.getFilePath();
                }

                //路径需去掉产品根路径
                dependency.setFilePath(filePath.replace(baseFilePath, ""));
                // This runs after the stripped path is set, so any details it creates hold
                // stripped paths. It may raise a depth of "0" to "1" when details exist, and such
                // a dependency then takes the strip branch below instead of the file-name branch.
                fillDependencyDetails(dependency, dataTotalMode);
            }

            // An empty path skips all detail rewriting, so the detail paths stay as they were.
            if (OutputUtils.isNotEmpty(filePath)) {
                if ("0".equals(dependency.getDepth())) {
                    // File.getName keeps the text after the last separator, so for a docker path
                    // joined with ";" this is the tail of the last related path.
                    dependency.setFilePath(new File(filePath).getName());
                } else {
                    dependency.setFilePath(filePath.replace(baseFilePath, ""));
                }
                //处理依赖明细的文件路径
                StringBuilder buffer = new StringBuilder();
                int i = 0;
                for (DepExtDetail detail : dependency.getDepAll()) {
                    if ("0".equals(dependency.getDepth())) {
                        detail.setPath(new File(detail.getPath()).getName());
                        // A null or empty oriPath is left as it is, while path is always
                        // rewritten.
                        detail.setOriPath(OutputUtils.isNotEmpty(detail.getOriPath()) ? new File(detail.getOriPath()).getName() : detail.getOriPath());
                    } else {
                        detail.setPath(detail.getPath().replace(baseFilePath, ""));
                        detail.setOriPath(OutputUtils.isNotEmpty(detail.getOriPath()) ? detail.getOriPath().replace(baseFilePath, "") : detail.getOriPath());
                    }
                    // Original paths are joined with commas, and a null oriPath is appended as the
                    // text "null", so mixed details give for example "a.jar,null".
                    if (i == 0) {
                        buffer.append(detail.getOriPath());
                    } else {
                        buffer.append("," + detail.getOriPath());
                    }
                    i++;
                }
                // "" means there were no details and "null" means one detail with a null oriPath;
                // either way the path set just above is kept, with the docker related paths
                // appended.
                dependency.setFilePath(buffer.toString().equals("null") || buffer.toString().equals("") ? dependency.getFilePath() : buffer.toString());
            }


        }
    }

    /**
     * Accepts either an object whose "dependencies" member holds the array, or a bare array. Any
     * exception on the first form, including a missing member, falls back to parsing the whole
     * string as an array.
     */
    protected static Dependency[] parseDependencies(String jsonString) {
        List<Dependency> dependencies;
        try{
            dependencies = JSON.parseArray(JSON.parseObject(jsonString).get("dependencies").toString(), Dependency.class);
        } catch (Exception e) {
            dependencies = JSON.parseArray(jsonString, Dependency.class);
        }
        if (OutputUtils.isNotEmpty(dependencies)) {
            // Every rank except "-", null included, is overwritten with 直接依赖.
            dependencies.stream().forEach(dep -> {
                if (!"-".equals(dep.getDepRank())) {
                    dep.setDepRank("直接依赖");
                }
            });
        }
        return dependencies.toArray(new Dependency[dependencies.size()]);
    }

    /**
     * Serializes the result without properties of the listed names and without getters that have
     * no backing field. On any serialization error it logs the message and returns null.
     */
    protected final String Object2Json(DependencyCheckInfo pomCheckInfo) {
        String jsonString = null;
        try {
            SimplePropertyPreFilter filter = new SimplePropertyPreFilter();

            Set<String> set = filter.getExcludes();
            set.add("vulnerableSoftwareIdentifiers");
            set.add("vulnerableSoftwareIdentifiers");
            set.add("md5sum");
            set.add("sha256sum");
            jsonString = JSON.toJSONString(pomCheckInfo, filter, new SerializerFeature[]{SerializerFeature.IgnoreNonFieldGetter});
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        return jsonString;
    }

    /**
     * json 日志分割符
     */
    protected final void logJsonSeparator() {
        logger.info("json内容开始-----------------------------------------------------"
                + System.lineSeparator()
                + null
                + System.lineSeparator()
                + "json内容结束------------------------------------------------------");
    }
    
    /**
     * 全量模式下补全依赖明细及深度
     */
    private static void fillDependencyDetails(Dependency dependency, boolean dataTotalMode) {
        // Only full-data mode fills anything in; otherwise the dependency is left unchanged.
        if(!dataTotalMode){
            return;
        }
        //无依赖明细
        if(OutputUtils.isEmpty(dependency.getDepAll())){
            // With no details and no path, nothing is added.
            if(OutputUtils.isNotEmpty(dependency.getFilePath())){
                //根据filePath补充depAll
                String paths[] = dependency.getFilePath().split(",");
                Set<String> pathSet = new HashSet<>();
                Arrays.stream(paths).forEach(path -> {
                    pathSet.add(path);
                });
                for(String path : pathSet){
                    boolean isBinary = false;
                    // The extension decides the detail type: .jar, .so, .dll and .exe give
                    // "binary", and anything else gives "file".
                    if (path.endsWith(".jar") || path.endsWith(".so") || path.endsWith(".dll") || path.endsWith(".exe")) {
                        isBinary = true;
                    }
                    // A detail's depth is one below its component: an empty depth gives "1" and
                    // depth "2" gives "3". A non-numeric depth throws NumberFormatException.
                    dependency.setDepExtDetail("直接依赖", OutputUtils.isEmpty(dependency.getDepth()) ? 1+"" : Integer.parseInt(dependency.getDepth()) + 1 + "", "compile", isBinary ? "binary" : "file", path,true);
                }
            }
            return;
        }
        //默认组件深度为1，明细深度缺省时取组件深度
        if (OutputUtils.isEmpty(dependency.getDepth()) || dependency.getDepth().equals("0")) {
            dependency.setDepth("1");
        }
        dependency.getDepAll().stream().forEach(depExt ->{
            // Only empty or "0" detail depths are replaced. A detail already at "3" keeps it even
            // when the component is at "1".
            if (OutputUtils.isEmpty(depExt.getDepth()) || depExt.getDepth().equals("0")) {
                depExt.setDepth(dependency.getDepth());
            }
        });
    }

    /**
     * 解析json中的pomParseConfig
     */
    protected static PomParseConfig parsePomParseConfig(String json) {
        PomParseConfig pomParseConfig;
        // Any parse exception, not only non-JSON input, leads to the argument form. There each
        // comma splits off one argument, so no option value can contain a comma.
        try {
            pomParseConfig = JSON.parseObject(json, PomParseConfig.class);
        } catch (Exception e) {
            //非json时按逗号分隔的命令行参数解析
            pomParseConfig = buildPomParseConfig(json.split(","));
        }
        return pomParseConfig;
    }


    @SneakyThrows
    public static PomParseConfig buildPomParseConfig(String[] av) {
        final CliParser cliParser = new CliParser();
        cliParser.parse(av);

        PomParseConfig pomParseConfig = new PomParseConfig();
        
        String filePath = cliParser.getOptionValue("filePath");
        // filePath is the only option whose absence stops the build.
        if (OutputUtils.isNotEmpty(filePath)) {
        		pomParseConfig.setFilePath(filePath);
        } else {
        		throw new Exception("--filePath option 必填");
        }
        
        String nexusRepositories = cliParser.getOptionValue("nexusRepositories");
        if (OutputUtils.isNotEmpty(nexusRepositories)) {
        		// Several repositories or mirrors are given separated by ";", for example "r1;r2"
        		// becomes [r1, r2].
        		pomParseConfig.setNexusRepositories(Lists.newArrayList(nexusRepositories.split(";")));
        }
        pomParseConfig.setPythonVersion(cliParser.getOptionValue("pythonVersion"));
        String pythonMirroring = cliParser.getOptionValue("pythonMirroring");
        if (OutputUtils.isNotEmpty(pythonMirroring)) {
            pomParseConfig.setPythonMirroring(Lists.newArrayList(pythonMirroring.split(";")));
        }

        String parseFrom = cliParser.getOptionValue("parseFrom");
        if (OutputUtils.isNotEmpty(parseFrom)) {
            // Integer.valueOf throws NumberFormatException on a non-numeric parseFrom.
            pomParseConfig.setParseFrom(Integer.valueOf(parseFrom));
        }

        pomParseConfig.setWorkspacePath(cliParser.getOptionValue("workspacePath"));
        // Boolean.valueOf is true only for "true" in any letter case, so an absent option gives
        // false; dataTotalMode follows the same rule.
        pomParseConfig.setPythonProject(Boolean.valueOf(cliParser.getOptionValue("isPythonProject")));
        pomParseConfig.setScanDepth(cliParser.getOptionValue("scanDepth"));

        pomParseConfig.setAppUuid(cliParser.getOptionValue("appUuid"));
        pomParseConfig.setPortalIp(cliParser.getOptionValue("portalIp"));
        pomParseConfig.setEsIp(cliParser.getOptionValue("esIp"));
        pomParseConfig.setCollectOut(cliParser.getOptionValue("collectOut"));
        pomParseConfig.setProcessOut(cliParser.getOptionValue("processOut"));
        pomParseConfig.setEsUser(cliParser.getOptionValue("esUser"));
        pomParseConfig.setEsPass(cliParser.getOptionValue("esPass"));
        pomParseConfig.setAppcheckUrl(cliParser.getOptionValue("appcheckUrl"));
        pomParseConfig.setToken(cliParser.getOptionValue("token"));
        pomParseConfig.setCliMode(cliParser.getOptionValue("cliMode"));
        pomParseConfig.setGroupName(cliParser.getOptionValue("groupName"));
        // Empty project and app names fall back to fixed defaults rather than staying null.
        pomParseConfig.setProjectName(OutputUtils.isEmpty(cliParser.getOptionValue("projectName")) ? "test_cli_portal" :cliParser.getOptionValue("projectName"));
        pomParseConfig.setAppName(OutputUtils.isEmpty(cliParser.getOptionValue("appName")) ? "test_cli_portal_app" : cliParser.getOptionValue("appName"));
        pomParseConfig.setDataTotalMode(Boolean.valueOf(cliParser.getOptionValue("dataTotalMode")));
        // The parser is stored on the config, so options not copied above stay reachable from it.
        pomParseConfig.setCliParser(cliParser);
        
        return pomParseConfig;
    }
}
