package com.android.dxtop.launcher.backup;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void copyReplacesALongerDestinationWhole() throws Exception {
        File source = folder.newFile("dxtop.db");
        File destination = folder.newFile("backup.db");
        Files.write(source.toPath(), "new".getBytes(StandardCharsets.UTF_8));
        Files.write(destination.toPath(), "an older, longer copy".getBytes(StandardCharsets.UTF_8));

        FileUtil.copyFile(source, destination);

        assertEquals("new", new String(Files.readAllBytes(destination.toPath()), StandardCharsets.UTF_8));
    }
}
