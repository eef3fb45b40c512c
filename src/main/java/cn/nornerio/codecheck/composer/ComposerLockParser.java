/*
 * Reads a Composer lock JSON document from a stream and collects one Coordinate for each package
 * entry with a name containing '/' and a version. The constructor only creates the reader; process
 * does all the reading and fills the public coordinates list. JSON failures reach callers as
 * ComposerLockException.
 */
package cn.nornerio.codecheck.composer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.concurrent.NotThreadSafe;
import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.stream.JsonParsingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过流式{@code JsonReader}解析Composer lock文件
 *
 */
@NotThreadSafe
public class ComposerLockParser {


	/**
	 * A JsonReader gives up its object only once, so process is meant to run once per parser.
	 */
	private final JsonReader reader;

	/*
	 * {@link Coordinate Composer lock文件中包含的依赖项的组合}
	 */
	public final List<Coordinate> coordinates;

	private static final Logger LOGGER = LoggerFactory.getLogger(ComposerLockParser.class);

	/**
	 * 构造分析Composer lock文件的实例
	 *
	 * @param inputstream  Composer lock文件的输入流
	 */
	public ComposerLockParser( final InputStream inputstream ) {
		LOGGER.debug("创建一个ComposerLockParser");
		this.reader = Json.createReader(inputstream);
		this.coordinates = new ArrayList<>();
	}

	/**
	 * 处理Composer lock文件并将依赖项导出到{@linkplain #coordinates 坐标列表}
	 *
	 * @throws ComposerLockException
	 */
	public final void process() {
		LOGGER.debug("开始处理Composer lock文件");
		final JsonObject mainNode;
		try {
			// A second call to process makes readObject throw IllegalStateException, which is
			// rethrown as ComposerLockException.
			mainNode = reader.readObject();
			// Only the "packages" key is read; a document without it leaves the list empty and
			// raises no error.
			if (mainNode.containsKey("packages")) {
				LOGGER.debug("找到packages");
				final JsonArray array = mainNode.getJsonArray("packages");
				// An element of "packages" that is not an object fails the cast with
				// ClassCastException and is reported as not a composer lock.
				for (final JsonObject entry : array.getValuesAs(JsonObject.class)) {
					if (entry.containsKey("name")) {
						final String name = entry.getString("name");
						if (name.indexOf('/') >= 0 && name.indexOf('/') <= name.length() - 1) {
							if (entry.containsKey("version")) {
								// The name is split at its first '/', so "symfony/console" gives
								// group "symfony" and artifact "console"; a name without '/' is
								// logged and skipped.
								final String group = name.substring(0, name.indexOf('/'));
								final String artifact = name.substring(name.indexOf('/') + 1);
								String version = entry.getString("version");
								// Only a leading "v" is removed, so "v5.4.0" becomes "5.4.0" while
								// other prefixes stay.
								if (version.startsWith("v"))
									version = version.substring(1);
								LOGGER.debug("得到package {}/{}/{}", group, artifact, version);
								coordinates.add(new Coordinate(group, artifact, version));
							} else
								LOGGER.debug("Group/package {} 没有版本", name);
						} else
							LOGGER.debug("一个没有名字的依赖");
					}
				}
			}
		} catch ( final JsonParsingException e ) {
			throw new ComposerLockException("解析流失败", e);
		} catch ( final JsonException e ) {
			throw new ComposerLockException("读取流失败", e);
		} catch ( final IllegalStateException e ) {
			throw new ComposerLockException("composer流中的状态非法", e);
		} catch ( final ClassCastException e ) {
			throw new ComposerLockException("不完全是composer lock", e);
		}
	}
}
