/*
 * Contract for classes that assemble one config object of type T.
 */
package cn.nornerio.cli.config;

public interface ConfigBuilder<T> {

    T build();

}
