/*
 * Downloads a URL into a local file through an HttpResourceConnection built from the shared
 * Settings and the internalOnly flag. A destination that already has content is left alone, so
 * repeated calls do nothing once a download has succeeded. Every failure is wrapped in a
 * DownloadException naming the URL and the absolute target path.
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.codecheck.exception.DownloadException;
import cn.nornerio.common.vo.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;
import org.apache.commons.io.IOUtils;

/**
 * En: download files
 * Cn: 下载文件
 *
 */
public final class ResourceDownloader {

    private static final String charsetName = StandardCharsets.UTF_8.name();
    private final Settings settings;

    public ResourceDownloader(Settings settings) {
        this.settings = settings;
    }

    @SneakyThrows
    public final void download(URL url, File destination, boolean internalOnly) {
        OutputStream out = null;
        try (HttpResourceConnection connection = new HttpResourceConnection(settings, internalOnly)) {
            // length() is 0 for both a missing and an empty file, so either one triggers a
            // download. The connection is fetched before the lock. The size is checked again
            // inside the lock, so a caller that waited does not overwrite a file another caller
            // has just written. The lock is the File object itself, so only callers sharing the
            // same instance are serialised.
            if (destination.length() == 0) {
                InputStream in = connection.fetch(url);
                NonEmptyInputStream nin = new NonEmptyInputStream(in);
                synchronized (destination) {
                    // 再判断一次是否为空
                    if (destination.length() == 0) {
                        out = new FileOutputStream(destination);
                        try {
                            IOUtils.copy(nin, out);
                        } catch (IOException e) {
                            // 复制中断时删除不完整的文件，以免之后被当作已下载的文件使用
                            out.close();
                            destination.delete();
                            throw e;
                        }
                    }
                }
            }
        } catch (Exception e) {
            String err = String.format("下载失败, 无法复制 '%s' 到 '%s'", url.toString(), destination.getAbsolutePath());
            throw new DownloadException(err, e);
        } finally {
            // Closes the stream after a normal copy. After a failed copy the stream was already
            // closed above, and a second close of a FileOutputStream has no effect.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
