package telrodor.com.app;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class FileUtils {

    /**
     * Reads a whole text file, lines joined with "\n". Reads until EOF, since /proc files report
     * a length of 0. Returns "" when the file can't be read, never null.
     */
    public static String readFile(String path) {

        StringBuilder text = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {

            String line;
            while ((line = reader.readLine()) != null) {

                if (text.length() > 0) {
                    text.append("\n");
                }
                text.append(line);
            }
        }
        catch (IOException e) {

            return "";
        }

        return text.toString();
    }
}
