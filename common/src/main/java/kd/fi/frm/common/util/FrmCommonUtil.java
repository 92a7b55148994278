/*
 * Download helper that writes log text to a temp file and hands that file's URI to the form view
 * for download.
 */
package kd.fi.frm.common.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.form.IFormView;
import kd.fi.frm.common.cache.gl.CacheHelper;

/**
 * 对账公共方法
 */
public class FrmCommonUtil {

    /** 把日志文本存为临时文件并在界面下载 */
    public static void downloadLog(IFormView view, String fileName, String content) {
        // The text is encoded as UTF-8, and null content produces an empty file.
        byte[] bytes = (content == null ? "" : content).getBytes(StandardCharsets.UTF_8);
        String url = CacheHelper.getTempFileCache().saveAsUrl(fileName, new ByteArrayInputStream(bytes), 10000);
        view.download(url);
    }
}
