/*
 * Creates a config object by reflectively loading its named builder and calling build.
 */
package cn.nornerio.cli.config;

import cn.nornerio.cli.tool.wrapper.ClassWrapper;

import lombok.SneakyThrows;

public class ConfigFactory {

    @SneakyThrows
    public <T> T createInstance(Class<T> clazz){
        ClassWrapper classWrapper = new ClassWrapper(clazz);
        String builderClassName = classWrapper.getBuilderClassName();
        // Needs a public no-arg constructor; load failures escape unchecked.
        ConfigBuilder<T> builder = (ConfigBuilder) ConfigFactory.class.getClassLoader().loadClass(builderClassName).newInstance();
        return builder.build();
    }

}
