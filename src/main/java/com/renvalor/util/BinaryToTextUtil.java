/*
 * Command-line helper that prints a fixed text file line by line after decoding each line's bytes
 * as UTF-8.
 */
package com.renvalor.util;

import java.io.File;
import java.util.Scanner;

public class BinaryToTextUtil {

    public static void main(String[] args) throws Exception {
        File file = new File("C:\\workspace\\beautifulMemory\\hprof\\beautician-b.txt");
        Scanner sc = new Scanner(file);
        while (sc.hasNextLine()) {
            String line = sc.nextLine();
            // getBytes uses the platform charset, so a line changes only when that charset differs
            // from UTF-8.
            byte bytes[] = line.getBytes();
            String s = new String(bytes, "UTF-8");
            System.out.println(s);
        }
    }
}
