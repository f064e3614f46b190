package com.calletro.ocvpnaio;

import java.io.File;
import java.io.IOException;

/**
 * The bundled pay app (pay.eapk) in its encrypted form. That package is not shipped with this
 * build, so nothing is decoded here: decrypt() always fails and PayActivity goes on without it.
 */
public class SecureBinary {
    /**
     * Both fields are used only in the error message.
     */
    private final String algorithm;
    private final String path;

    public SecureBinary(String algorithm, String path) {
        this.algorithm = algorithm;
        this.path = path;
    }

    public File decrypt() throws IOException {
        // Callers must handle IOException. Every call ends here, and the file at path is never
        // opened.
        throw new IOException("the encrypted pay package is not shipped; nothing to decrypt ("
                + algorithm + ", " + path + ")");
    }
}
