/*
 * Builds a File by appending each further part to the first, so join("a", "b") gives a/b.
 */
package net.alvono.core.io;

import java.io.File;

public class Files {

    private Files() {
    }

    public static File join(String first, String... more) {
        File f = new File(first);
        for(String part : more)
            f = new File(f, part);
        return f;
    }
}
