/*
 * Lets @PropertySource read YAML by parsing the resource with Spring Boot's YAML loader and using
 * the first document.
 */
package cn.nornerio.server.provider;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.support.DefaultPropertySourceFactory;
import org.springframework.core.io.support.EncodedResource;

public final class YamlPropertySourceFactory extends DefaultPropertySourceFactory {

  @NotNull
  @Override
  public PropertySource<?> createPropertySource(String name, EncodedResource resource) throws IOException {
    final List<PropertySource<?>> propertySources = new YamlPropertySourceLoader().load(resource.getResource().getFilename(), resource.getResource());
    // A multi-document file gives one source per document and only the first is kept, while an
    // empty list makes get(0) throw IndexOutOfBoundsException.
    return propertySources.get(0);
  }
}
