package com.xk72.charles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Opens session files: one session line per line, as the servers log them.
 */
public class FileManager {

    /** Adds each non-empty line of the file to the session. */
    public void openFile(File file) throws IOException {
        // Read with the platform's default charset.
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                // Only empty lines are skipped; a line of spaces is still added.
                if (line.length() > 0) {
                    CharlesContext.getInstance().addSessionLine(line);
                }
            }
        } finally {
            in.close();
        }
    }
}
