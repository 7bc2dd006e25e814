/*
 * Writes a small zip whose directory entries come before the files inside them, runs ZipUtil.unzip
 * on its path, and reads each extracted file back. Each file's content is its own entry name, so a
 * file that lands in the wrong place or holds the wrong bytes fails under that name.
 */
package com.nornenix.photograph.gxyxy.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 识别资源包的解压（ZipUtil.unzip，解到压缩包所在的文件夹）
 */
public class ZipUtilTest {

    /**
     * Each test gets a fresh folder that is deleted afterwards, so extracted files never mix with
     * those of an earlier run.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    // 压缩工具先写目录项（ocr/、ocr/dict/），再写文件
    @Test
    public void packWithFolderEntriesIsUnzippedWhole() throws Exception {
        File zip = new File(dir.getRoot(), "ocr.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"ocr/", "ocr/dict/", "ocr/dict/a.dat", "ocr/model.bin"}) {
                zos.putNextEntry(new ZipEntry(name));
                // Directory entries (names ending in /) carry no data.
                if (!name.endsWith("/")) {
                    zos.write(name.getBytes(StandardCharsets.UTF_8));
                }
                zos.closeEntry();
            }
        }
        assertEquals(true, ZipUtil.unzip(zip.getPath()));
        for (String name : new String[]{"ocr/dict/a.dat", "ocr/model.bin"}) {
            // Paths resolve against the zip's own folder, for example <root>/ocr/dict/a.dat.
            assertEquals(name, new String(Files.readAllBytes(new File(dir.getRoot(), name).toPath()), StandardCharsets.UTF_8));
        }
    }
}
