/*
 * Reflection helper around a Class. It derives a builder class name in ConfigBuilder's package and
 * reads an interface's constant fields into a map; main prints those of DefaultParamHandler.
 */
package cn.nornerio.cli.tool.wrapper;

import cn.nornerio.cli.config.ConfigBuilder;
import cn.nornerio.cli.config.DefaultParamHandler;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public class ClassWrapper {

    private Class aClass;
    private String builderClassName;
    private final String configBuilderName = ConfigBuilder.class.getName();

    public ClassWrapper(Class aClass){
        this.aClass = aClass;
    }

    public String getSimpleName(){
        return aClass.getSimpleName();
    }

    public String getName(){
        return aClass.getName();
    }

    /**
     * Recomputes the name on each call from the wrapped class.
     */
    public String getBuilderClassName(){
        this.setBuilderClassName();
        return builderClassName;
    }

    public void setBuilderClassName() {
        String simpleName = this.getSimpleName();
        String buildClassName = simpleName + "Builder";
        // ConfigBuilder's full name with that part swapped: class Foo gives
        // cn.nornerio.cli.config.FooBuilder.
        this.builderClassName = configBuilderName.replace("ConfigBuilder",buildClassName);
    }


    public Map<String, Object> getInterfaceAttributes(){

        // Non-interfaces and interfaces without declared fields yield null, not an empty map.
        if (!aClass.isInterface()){
            return null;
        }

        Field[] fields = aClass.getDeclaredFields();
        if (fields == null || fields.length == 0){
            return null;
        }

        // Keys are field names, which are unique within one class, so toMap meets no duplicate
        // key.
        Map<String, Object> map = Arrays.stream(fields).collect(Collectors.toMap(
                field -> field.getName(),
                field ->{
                    field.setAccessible(true);
                    try {
                        // Interface fields are static, so the object passed to get is ignored.
                        return field.get(aClass);
                    } catch (IllegalAccessException e) {
                        return null;
                   }
                }
        ));
        return map;
    }

    public static void main(String[] args) {
        Class aClass = DefaultParamHandler.class;
        ClassWrapper classWrapper = new ClassWrapper(aClass);
        Map<String, Object> attributes = classWrapper.getInterfaceAttributes();
        System.out.println(attributes);
    }


}
