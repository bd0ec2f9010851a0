/*
 * Page console: stands in for the app's uni-app pages (not part of this project; the pages call
 * WCLModule's @UniJSMethod methods). It starts the app under Robolectric, the Android host here, and
 * reads calls, one a line, from a file or stdin (see Pages for the line forms). Started by
 *   mvn -q -B test-compile exec:java@console [-Dconsole.input=<file>]
 */
package pageconsole;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;

@RunWith(RobolectricTestRunner.class)
public class PageConsole {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.bindRealServices", "true");
        Result result = new JUnitCore().run(PageConsole.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String input = System.getProperty("console.input", "-");
        Reader reader = "-".equals(input) ? new InputStreamReader(System.in) : new FileReader(input);
        Pages pages = new Pages(System.out);
        try (BufferedReader lines = new BufferedReader(reader)) {
            String line;
            while ((line = lines.readLine()) != null) {
                pages.line(line);
            }
        }
        pages.close();
    }
}
