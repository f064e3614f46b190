package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** com.github.shadowsocks.System on a plain JVM, against the native stand-in libsystem.so. */
public class SystemTest {

    @Test
    public void execRunsTheCommand() throws Exception {
        File out = new File("target/system-exec.txt");
        // Deleted first so a file from an earlier run cannot pass the check.
        out.delete();
        com.github.shadowsocks.System.exec("echo ran > " + out.getAbsolutePath());
        assertEquals("ran\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void getABINamesThisMachinesAbi() {
        String arch = System.getProperty("os.arch");
        // JVM arch names are mapped to Android ABI names; any other arch is expected unchanged.
        String abi = arch.equals("aarch64") ? "arm64-v8a" : arch.equals("amd64") || arch.equals("x86_64") ? "x86_64" : arch;
        assertEquals(abi, com.github.shadowsocks.System.getABI());
    }
}
