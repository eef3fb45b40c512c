/*
 * Contract for remembering processed file paths: an on/off switch, disk load and store, lookup and
 * an emptiness check.
 */
package cn.nornerio.cli.tool.memory;

public interface Cache {

    public void setCache(boolean isCache);

    public boolean onCache();

    public void load();

    public void store();

    public boolean contain(String filePath) ;

    public void put(String filePath);

    public void clear();

    public boolean isNull();
}
