/*
 * Runtime-retained annotation for fields, carrying one string, value, which per its own doc names
 * the matching parameter; it defaults to empty.
 */
package cn.nornerio.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface FieldAdapter {

    /**
     * 对应参数名
     * @return 参数字段名称
     */
    String value() default "";
}
