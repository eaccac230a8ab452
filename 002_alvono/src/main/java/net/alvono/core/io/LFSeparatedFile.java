/*
 * Reads a text file into a list of lines as UTF-8, and writes a list back with a line feed after
 * each line.
 */
package net.alvono.core.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A text file read and written as lines ended by a line feed.
 */
public class LFSeparatedFile {

    private LFSeparatedFile() {
    }

    public static List<String> getLinesFromFile(File f) throws FileNotFoundException {
        List<String> lines = new ArrayList<>();
        // Scanner.nextLine also accepts CRLF and CR endings and drops them, and it still reads a
        // final line that has no line feed.
        try (Scanner scanner = new Scanner(f, "UTF-8")) {
            while(scanner.hasNextLine())
                lines.add(scanner.nextLine());
        }
        return lines;
    }

    public static void writeLinesToFile(List<String> lines, File f) throws IOException {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8")) {
            for(String line : lines)
                w.write(line + "\n");
        }
    }
}
