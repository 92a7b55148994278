/*
 * Gives access to one shared TempFileCache, which copies a stream into a new file under the JVM
 * temp directory and returns that file's URI for download.
 */
package kd.fi.frm.common.cache.gl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/**
 * 缓存入口
 */
public class CacheHelper {
    private static final TempFileCache TEMP_FILE_CACHE = new TempFileCache();

    public static TempFileCache getTempFileCache() {
        return TEMP_FILE_CACHE;
    }

    /**
     * 临时文件缓存：文件写到系统临时目录下，返回其地址
     */
    public static class TempFileCache {
        /**
         * @param timeout 文件保留的秒数，临时目录由系统清理
         */
        public String saveAsUrl(String fileName, InputStream in, int timeout) {
            try {
                // A fresh UUID directory per call keeps two saves with the same file name apart.
                Path dir = Path.of(System.getProperty("java.io.tmpdir"), "frm-tempfile", UUID.randomUUID().toString());
                Files.createDirectories(dir);
                Path file = dir.resolve(Path.of(fileName).getFileName().toString());
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                return file.toUri().toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
